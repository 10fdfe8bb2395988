/*
 * An ImageButton that the user can drag inside its parent, clamped to the parent's bounds, that
 * keeps its dragged position through later layout passes. Each touch event goes to onTouch first.
 * On press it records the start point, and on each move it shifts and clamps the view and stores
 * the bounds in rect, which layout then uses in place of the bounds the parent asks for. Clicks
 * pass through a wrapper set up at construction, which forwards to the caller's listener only if
 * the gesture stayed within the move threshold.
 */
package zz.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;

import java.io.Serializable;

public class ZDragImageButton extends ImageButton{
    
    /**
     * Raw screen point the next move is measured from; it is set on press and rebased after every
     * move, so each move applies only the new finger travel.
     */
    private double dragStartX = 0;
    private double dragStartY = 0;
    /**
     * Parent size used for clamping; these defaults apply until a press finds a ViewGroup parent
     * and reads its real size.
     */
    private int parentWidth = 1080;
    private int parentHeight = 1920;
    /**
     * Set when the finger strays past the threshold and read by the click wrapper; each press
     * clears it.
     */
    private boolean moved = false;
    
    /**
     * Bounds in parent coordinates after the last drag step.
     */
    private class ZRect implements Serializable{
        final int l;
        final int t;
        final int r;
        final int b;
        private ZRect(int l, int t, int r, int b) {
            this.l = l;
            this.t = t;
            this.r = r;
            this.b = b;
        }
    }
    
    /**
     * Null until the first move; from then on every layout pass reuses these bounds.
     */
    private ZRect rect = null;
    
    private View.OnClickListener onClickListener = null;
    
    public ZDragImageButton(Context context) {
        super(context);
        init();
    }
    public ZDragImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public ZDragImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
        // The wrapper goes to super directly because the overridden setOnClickListener only stores
        // its argument.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onClickListener!=null){
                    if (false == isMoved()) {
                        onClickListener.onClick(v);
                    }
                }
            }
        });
    }
    
    public boolean isMoved(){
        return moved;
    }
    
    /**
     * The listener is stored rather than handed to super, so the wrapper from init() stays
     * installed.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onTouch never consumes an event, so super still sees every press and release and raises
        // the click that the wrapper then filters.
        return onTouch(this, event) || super.onTouchEvent(event);
    }
    
    @Override
    public void layout(int l, int t, int r, int b) {
        // Without this, any parent relayout would snap the button back to the position the parent
        // computes.
        if(rect!=null){
            super.layout(rect.l, rect.t, rect.r, rect.b);
        }else {
            super.layout(l, t, r, b);
        }
    }
    
    boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                dragStartX = event.getRawX();
                dragStartY = event.getRawY();
                moved = false;
                ViewParent parent = v.getParent();
                if (parent instanceof ViewGroup) {
                    parentWidth = ((ViewGroup) parent).getWidth();
                    parentHeight = ((ViewGroup) parent).getHeight();
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                double x = event.getRawX();
                double y = event.getRawY();
                double dx = x - dragStartX;
                double dy = y - dragStartY;
                // Squared distance is compared with 8 squared, which avoids a square root; dx 6
                // and dy 6 give 72, which exceeds 64, so the gesture counts as a drag.
                if (dx * dx + dy * dy > 8 * 8) {
                    // 移动超过阈值，则表示移动了
                    moved = true;
                }


                double l = v.getLeft() + dx;
                double b = v.getBottom() + dy;
                double r = v.getRight() + dx;
                double t = v.getTop() + dy;
                // Each edge is clamped in turn while the size is kept, so the button never leaves
                // the parent's area.
                if (l < 0) {
                    l = 0;
                    r = l + v.getWidth();
                }
                if (t < 0) {
                    t = 0;
                    b = t + v.getHeight();
                }
                if (r > parentWidth) {
                    r = parentWidth;
                    l = r - v.getWidth();
                }
                if (b > parentHeight) {
                    b = parentHeight;
                    t = b- v.getHeight();
                }
                double ddx = l - v.getLeft();
                double ddy = b - v.getBottom();
                // Rebase by the part the clamp blocked: with anchor 250, finger 300 (dx 50), left
                // 950, width 100 and parent width 1080, the right edge clamps to 1080 and ddx is
                // 30, so the anchor becomes 280 and the finger must move back 20 before the view
                // moves left. Unclamped, ddx equals dx and the anchor is simply the finger's
                // position.
                dragStartX = event.getRawX() + (ddx - dx);
                dragStartY = event.getRawY() + (ddy - dy);
                // Stored before layout is called, because the overridden layout reads rect.
                rect = new ZRect((int) l, (int) t, (int) r, (int) b);
                v.layout((int) l, (int) t, (int) r, (int) b);
                v.postInvalidate();
            }
            break;
        }
        // Returning false lets onTouchEvent fall through to super for every action.
        return false;
    }

}
