/*
 * Declares three policy constants with no values or behaviour of their own.
 */
package io.renreria.sdk.cache

enum class CachePolicy {
    UseCacheAdDontLoad,
    UseCacheAdElseLoad,
    LoadAdDontCache
}
