/*
 * Puts a HorizontalListView between a left and a right button, all inflated from one layout
 * resource, and the buttons jump to the start or end of the list. A scroll listener shows and
 * enables each button only while items lie past that edge of the visible range. getListView hands
 * out the inner list.
 */
package zz.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import zz.host.lib.R;

public class ZHorizontalListViewWithBar1 extends FrameLayout {

    /**
     * All three are found in the inflated layout; if it lacks the list, left or right id, the
     * setup calls below fail on a null reference.
     */
    private final HorizontalListView horizontalListView ;
    private final ImageButton leftBtn, rightBtn;

    public ZHorizontalListViewWithBar1(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true puts the inflated views directly under this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.z_horizontal_list_view_with_bar_1, this, true);
        horizontalListView =  findViewById(R.id.list);
        leftBtn = findViewById(R.id.left);
        rightBtn = findViewById(R.id.right);
        // Both buttons start hidden and disabled. The scroll listener below shows and enables each
        // one while items lie off its side.
        leftBtn.setEnabled(false);
        leftBtn.setVisibility(View.GONE);
        rightBtn.setEnabled(false);
        rightBtn.setVisibility(View.GONE);
        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Exceptions from scrolling are caught and printed, so a tap cannot crash the
                    // app.
                    horizontalListView.scrollTo(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        rightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                        // Integer.MAX_VALUE is passed as the target; how it is brought into range
                        // is up to HorizontalListView.
                        horizontalListView.scrollTo(Integer.MAX_VALUE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        horizontalListView.setOnScrollListener(new HorizontalListView.OnScrollListener() {
            @Override
            public void onScroll(HorizontalListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
                // With first 0 the left button is disabled and gone; with first 3 it is shown.
                leftBtn.setEnabled(firstVisibleItem > 0);
                if (firstVisibleItem <= 0) {
                    leftBtn.setVisibility(View.GONE);
                }else {
                    leftBtn.setVisibility(View.VISIBLE);
                }
                // With first 3, 4 visible and 7 total, 3+4 is not below 7, so the right button is
                // disabled and gone; with 10 total it is enabled and shown.
                rightBtn.setEnabled(firstVisibleItem + visibleItemCount < totalItemCount);
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    rightBtn.setVisibility(View.GONE);
                }else {
                    rightBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public HorizontalListView getListView() {
        return horizontalListView;
    }

}
