/*
 * Stand-in for ScalableVideoView (a video renderer): a plain view that opens the given clip and
 * plays nothing.
 */
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;

public class ScalableVideoView extends View {

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRawData(int id) throws IOException {
        getResources().openRawResource(id).close();
    }

    public void prepare() throws IOException {
    }

    public void setScalableType(ScalableType type) {
    }

    public void setLooping(boolean looping) {
    }

    /**
     * Plays nothing, unlike the library, which starts its MediaPlayer.
     */
    public void start() {
    }
}
