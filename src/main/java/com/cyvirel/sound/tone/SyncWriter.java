/*
 * Adds nothing, so it uses AssetSoundLoader's static assets and cache.
 */
package com.cyvirel.sound.tone;

public class SyncWriter extends AssetSoundLoader {
}
