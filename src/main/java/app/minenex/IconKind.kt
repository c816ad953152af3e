/*
 * Enumerates the icon kinds as plain constants with no attached data.
 */
package app.minenex

enum class IconKind { Home, Compass, Tv, Film, Bookmark, Search, Play, Pause, Plus, Check, Back, ChevronRight, ChevronDown, Close, Replay, Forward, Server, Clock, Info, User }
