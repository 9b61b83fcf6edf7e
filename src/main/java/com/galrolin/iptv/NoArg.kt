package com.galrolin.iptv

// Marks classes that get a generated no-arg constructor so Gson can instantiate them.
@Retention(AnnotationRetention.RUNTIME)
annotation class NoArg
