/*
 * Content-type function that gives every category the same null type.
 */
package com.galrolin.iptv

object CategoryNoContentType : (Category) -> Any? {
    override fun invoke(item: Category): Any? = null
}
