/*
 * Chooses whether drawAt paints the configured text or the configured image.
 */
package com.talretec.conversor

enum class WatermarkType { TEXT, IMAGE }
