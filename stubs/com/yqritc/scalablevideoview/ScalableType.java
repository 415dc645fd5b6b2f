/*
 * Stand-in for ScalableVideoView's scale types (see ScalableVideoView.java).
 */
package com.yqritc.scalablevideoview;

public enum ScalableType {
    /**
     * Only CENTER_CROP exists here.
     */
    CENTER_CROP
}
