/*
 * Declares one status constant, NotCacheable, with no other members.
 */
package io.renreria.sdk.cache

enum class CacheStatus {
    NotCacheable
}
