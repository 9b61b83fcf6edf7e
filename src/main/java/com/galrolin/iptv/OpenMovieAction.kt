/*
 * No-argument callback that passes its bound stream m to onOpenMovie.
 */
package com.galrolin.iptv

internal class OpenMovieAction(
    private val onOpenMovie: (VodStream) -> Unit,
    private val m: VodStream,
) : () -> Unit {
    override fun invoke() {
        onOpenMovie(m)
    }
}
