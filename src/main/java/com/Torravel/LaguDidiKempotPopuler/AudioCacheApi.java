/*
 * What AudioCacheService is to its clients; the screens hold the cache service under this type.
 */
package com.Torravel.LaguDidiKempotPopuler;

public interface AudioCacheApi {
}
