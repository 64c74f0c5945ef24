/*
 * Full-screen image viewer that loads a bitmap from the "filename" extra and shows optional title
 * and caption bars over it. Touches first go to a GestureDetector: a single tap toggles the bars
 * and a double tap refits the image. Any other touch is handled in onTouch, which drives the
 * ImageView's matrix through a NONE, DRAG and ZOOM mode. savedMatrix holds the matrix at the start
 * of a gesture, and each move rebuilds from it. On the first such touch onTouch switches the view
 * to matrix scaling, and it sets the zoom limits from the fit scale.
 */
package com.lanmeria.bible;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;

public class ImageResourceActivity extends Activity implements OnTouchListener {

    ImageView imageView;
    TextView titleView;
    TextView captionView;
    RelativeLayout topView;
    
    GestureDetector _gestureDetector;
    
    // These matrices will be used to scale points of the image
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    
    // The 3 states (events) which the user is trying to perform
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
    
    // these PointF objects are used to record the point(s) the user is touching
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    /**
     * Placeholder limits that are overwritten on the first touch, once the fit scale is known.
     */
    float minScale = 0;
    float maxScale = 3.0f;
    
    //**********************************************************************************************
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        
        AppSingleton.init(this);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

        setContentView(R.layout.imageviewer);

        
        // Process the intent data
        final Bundle extras = getIntent().getExtras();
        final String filename = extras.getString("filename");
        final String title = extras.getString("title");
        final String caption = extras.getString("caption");
        
        imageView = (ImageView) findViewById(R.id.image);
        
        Resources res = getResources();
        // The bitmap is decoded straight from the file path given in the extras.
        Drawable drawable = new BitmapDrawable(res, filename);
        imageView.setImageDrawable(drawable);
        
        imageView.setOnTouchListener(this);
        
        titleView = (TextView) findViewById(R.id.title);
        // The half-transparent black backing is applied only when the text is not empty, so
        // missing bars stay blank.
        if (title != null && title.length() > 0) {
            titleView.setText(title);
            titleView.setBackgroundColor(0x80000000);
        }
        
        captionView = (TextView) findViewById(R.id.caption);
        if (caption != null && caption.length() > 0) {
            captionView.setText(caption);
            captionView.setBackgroundColor(0x80000000);
        }
        
        topView = (RelativeLayout) findViewById(R.id.topLayout);
        
        _gestureDetector = new GestureDetector(new ImageGestureListener());
    }
    
    //**********************************************************************************************
    
    @Override
    public void onDestroy()
    {
        AppSingleton.finis();
        super.onDestroy();
    }
    
    //**********************************************************************************************
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Events the gesture detector handles, such as taps, skip the drag and zoom logic below.
        if (! _gestureDetector.onTouchEvent(event)) {
           
            // Handle touch events here...
    
            RectF r = new RectF();
            ImageView view = (ImageView) v;
            
            // On the first handled touch, the image is fitted, centered, to the top layout. The
            // lower limit is set to 0.8 times the fit scale and the upper limit to 5 times. For
            // example, a 2000x1000 image in a 1000x1000 view fits at 0.5, giving limits of 0.4 and
            // 2.5.
            if (view.getScaleType() != ScaleType.MATRIX ) {
                matrix.setRectToRect(new RectF(0, 0, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight()), new RectF(0, 0, topView.getMeasuredWidth(), topView.getMeasuredHeight()), Matrix.ScaleToFit.CENTER);
                view.setScaleType(ScaleType.MATRIX);
                view.setImageMatrix(matrix);
                float[] values = new float[9];
                matrix.getValues(values);
                minScale = values[Matrix.MSCALE_X] < values[Matrix.MSCALE_Y] ? values[Matrix.MSCALE_X] : values[Matrix.MSCALE_Y];
                maxScale = minScale * 5.0f;
                minScale = (float) (minScale * 0.8);
            }
            
            // ACTION_MASK removes the pointer-index bits, so second-finger events match their base
            // action.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    r.left = 0;
                    r.top = 0;
                    r.right = imageView.getDrawable().getIntrinsicWidth();
                    r.bottom = imageView.getDrawable().getIntrinsicHeight();
                    matrix.mapRect(r);
                    // Dragging starts only if the finger lands on the image as currently drawn,
                    // found by mapping its bounds through the matrix.
                    if (r.contains(start.x, start.y)) {
                        mode = DRAG;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Zoom starts only when the fingers are more than 5 px apart, which also
                    // avoids a tiny divisor in the scale below.
                    if (oldDist > 5f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - start.x, event.getY()
                                - start.y); // create the transformation in the matrix of points
                    } else if (mode == ZOOM) {
                        // pinch zooming
                        float newDist = spacing(event);
                        if (newDist > 5f) {
                            matrix.set(savedMatrix);
                            // The scale is relative to the finger spread at the start and is
                            // applied to savedMatrix, so zoom does not build up across moves.
                            float scale = newDist / oldDist; // setting the scaling of the
                                                                // matrix...if scale > 1 means
                                                                // zoom in...if scale < 1 means
                                                                // zoom out
                            matrix.postScale(scale, scale, mid.x, mid.y);
                            float[] values = new float[9];
                            matrix.getValues(values);
                            // A move past the limits is still shown this once. Setting the mode to
                            // NONE then stops any change until a new second finger starts a fresh
                            // zoom.
                            if (scale < 1) {
                                if (values[Matrix.MSCALE_X] < minScale || values[Matrix.MSCALE_Y] < minScale) {
                                    mode = NONE;
                                }
                            } else if (values[Matrix.MSCALE_X] > maxScale || values[Matrix.MSCALE_Y] > maxScale) {
                                mode = NONE;
                            }
                        }
                    }
                    break;
                  
            }
    
            view.setImageMatrix(matrix); // display the transformation on screen
        }

        return true; // indicate event was handled
    }
    
    //**********************************************************************************************
    
    /*
     * --------------------------------------------------------------------------
     * Method: spacing Parameters: MotionEvent Returns: float Description:
     * checks the spacing between the two fingers on touch
     * ----------------------------------------------------
     */

    private float spacing(MotionEvent event) {
        // Reads pointers 0 and 1, so it needs at least two fingers down; it is only called from
        // pointer-down and zoom moves.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /*
     * --------------------------------------------------------------------------
     * Method: midPoint Parameters: PointF object, MotionEvent Returns: void
     * Description: calculates the midpoint between the two fingers
     * ------------------------------------------------------------
     */

    private void midPoint(PointF point, MotionEvent event) {
        // The midpoint of the two fingers is the fixed point the zoom scales around.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
 
    //**********************************************************************************************
    
    class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The title and caption bars are shown or hidden together, driven by the title's
            // current visibility.
            if (titleView.getVisibility() == View.VISIBLE) {
                titleView.setVisibility(View.INVISIBLE);
                captionView.setVisibility(View.INVISIBLE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                captionView.setVisibility(View.VISIBLE);
            }
            return true;
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Refits the image as in the first touch but leaves the zoom limits unchanged.
            matrix.setRectToRect(new RectF(0, 0, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight()), new RectF(0, 0, topView.getMeasuredWidth(), topView.getMeasuredHeight()), Matrix.ScaleToFit.CENTER);
            imageView.setImageMatrix(matrix);
            return true;
        }
    }
    
}
