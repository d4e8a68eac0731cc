// Stand-in for android-gif-drawable's GifImageView: the served library decodes GIFs in native
// Android code that cannot load on this JVM host, so this view shows its drawable as a still image.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
