/*
 * A null content type puts every item in one shared reuse group.
 */
package app.minenex

// Default content type for list items: always null.
private object ItemsNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
