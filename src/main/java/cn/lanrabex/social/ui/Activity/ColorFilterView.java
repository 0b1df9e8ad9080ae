/*
 * Screen with a three-by-three grid of image tiles, each sized to a third of the screen width,
 * plus back and filter buttons. Tapping a tile records a Umeng event for that tile. It then
 * finishes with RESULT_OK and an Intent whose "select" extra carries the tile's value; the
 * bottom-right tile sends 0. The back and filter buttons only finish, so the caller receives the
 * default RESULT_CANCELED with no data. The lifecycle overrides only delegate, so BaseActivity's
 * registration, analytics and update check still run.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;

import com.umeng.analytics.MobclickAgent;

public class ColorFilterView extends BaseActivity {

    /**
     * These are the values returned under "select" for each tile; the bottom-right tile has no
     * field. They are static but not final, so any reassignment affects every instance.
     */
    private static int selectTopLeft = 3;
    private static int selectTopMiddle = 4;
    private static int selectTopRight = 5;
    private static int selectMiddleLeft = 6;
    private static int selectMiddleMiddle = 7;
    private static int selectMiddleRight = 9;
    private static int selectBottomLeft = 14;
    private static int selectBottomMiddle = 15;

    private ImageView topLeftView;
    private ImageView topMiddleView;
    private ImageView topRightView;


    private ImageView middleLeftView;
    private ImageView middleMiddleView;
    private ImageView middleRightView;

    private ImageView bottomLeftView;
    private ImageView bottomMiddleView;
    private ImageView bottomRightView;

    private ImageView backButton;
    private ImageView filterButton;

    /**
     * Read in onCreate before any resizeToSquare call, which divides it by three.
     */
    private int screenWidth;




    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Every findViewById below needs this layout. Each view shares this activity as its click
        // listener, which routes all taps to onClick.
        setContentView(R.layout.activity_color_filter_view);

        topLeftView = (ImageView)findViewById(R.id.color_filter_top_left);
        topLeftView.setOnClickListener(this);
        topMiddleView = (ImageView)findViewById(R.id.color_filter_top_middle);
        topMiddleView.setOnClickListener(this);
        topRightView = (ImageView)findViewById(R.id.color_filter_top_right);
        topRightView.setOnClickListener(this);
        middleLeftView = (ImageView)findViewById(R.id.color_filter_middle_left);
        middleLeftView.setOnClickListener(this);
        middleMiddleView = (ImageView)findViewById(R.id.color_filter_middle_middle);
        middleMiddleView.setOnClickListener(this);
        middleRightView = (ImageView)findViewById(R.id.color_filter_middle_right);
        middleRightView.setOnClickListener(this);
        bottomLeftView = (ImageView)findViewById(R.id.color_filter_bottom_left);
        bottomLeftView.setOnClickListener(this);
        bottomMiddleView = (ImageView)findViewById(R.id.color_filter_bottom_middle);
        bottomMiddleView.setOnClickListener(this);
        bottomRightView = (ImageView)findViewById(R.id.color_filter_bottom_right);
        bottomRightView.setOnClickListener(this);
        backButton = (ImageView)findViewById(R.id.color_filter_back_iv);
        backButton.setOnClickListener(this);
        filterButton = (ImageView)findViewById(R.id.color_filter_colorfilter_btn);
        filterButton.setOnClickListener(this);

        // each of the nine cells is a square a third of the screen width
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Each tile is set to screenWidth / 3 in both width and height, so the grid spans the
        // screen width and is as tall as it is wide.
        resizeToSquare(topLeftView);
        resizeToSquare(topMiddleView);
        resizeToSquare(topRightView);
        resizeToSquare(middleLeftView);
        resizeToSquare(middleMiddleView);
        resizeToSquare(middleRightView);
        resizeToSquare(bottomLeftView);
        resizeToSquare(bottomMiddleView);
        resizeToSquare(bottomRightView);

    }

    private void resizeToSquare(ImageView paramView) {
        ViewGroup.LayoutParams layoutParams = paramView.getLayoutParams();
        // This is integer division: 1080 px gives 360 per tile, while 1000 px gives 333, leaving 1
        // px unused across a row. The view must already have layout params from its inflated
        // parent.
        layoutParams.height = screenWidth / 3;
        layoutParams.width = screenWidth / 3;
        // Setting the params back makes the view request a new layout at the changed size.
        paramView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        // Only delegates; BaseActivity.onResume still runs the analytics and the twelve-hour
        // update check.
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View paramView) {
        // Each tile logs its own event constant before returning. The constant names run
        // eventCode3401 to eventCode3409 from left to right, top to bottom.
        switch (paramView.getId()) {
        case R.id.color_filter_back_iv:
            // The back and filter buttons finish without setResult, so the caller sees
            // RESULT_CANCELED.
            close();
            break;
          case R.id.color_filter_top_middle:
              MobclickAgent.onEvent(context, Constants.MaiDian.eventCode3402);
              returnResult(selectTopMiddle);
            break;
          case R.id.color_filter_top_left:
              MobclickAgent.onEvent(context, Constants.MaiDian.eventCode3401);
              returnResult(selectTopLeft);
            break;
          case R.id.color_filter_top_right:
              MobclickAgent.onEvent(context, Constants.MaiDian.eventCode3403);
              returnResult(selectTopRight);
            break;
          case R.id.color_filter_middle_middle:
              MobclickAgent.onEvent(context, Constants.MaiDian.eventCode3405);
              returnResult(selectMiddleMiddle);
            break;
          case R.id.color_filter_middle_left:
              MobclickAgent.onEvent(context, Constants.MaiDian.eventCode3404);
              returnResult(selectMiddleLeft);
            break;
          case R.id.color_filter_middle_right:
              MobclickAgent.onEvent(context, Constants.MaiDian.eventCode3406);
              returnResult(selectMiddleRight);
            break;
          case R.id.color_filter_bottom_middle:
              MobclickAgent.onEvent(context, Constants.MaiDian.eventCode3408);
              returnResult(selectBottomMiddle);
            break;
          case R.id.color_filter_bottom_left:
              MobclickAgent.onEvent(context, Constants.MaiDian.eventCode3407);
              returnResult(selectBottomLeft);
            break;
          case R.id.color_filter_bottom_right:
              MobclickAgent.onEvent(context, Constants.MaiDian.eventCode3409);
              // The bottom-right tile returns 0 rather than a named field.
              returnResult(0);
            break;
          case R.id.color_filter_colorfilter_btn:
              close();
            break;
        default:break;
        }
    } 

    private void returnResult(int paramInt) {
        Intent data = new Intent();
        Bundle extra = new Bundle();
        // The caller reads the choice from the "select" int extra of the result Intent.
        extra.putInt("select", paramInt);
        data.putExtras(extra);
        // setResult must come before finish for the result to reach the caller.
        setResult(RESULT_OK, data);
        finish();
    }

    private void close() {
        finish();
    }

}
