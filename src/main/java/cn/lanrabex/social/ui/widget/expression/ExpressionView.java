/*
 * Builds a paged emoji picker. The screen width fixes how many icon cells fit in a row, each page
 * is a four-row grid whose last cell is a delete key, and a row of dots under the pager marks the
 * current page. Pages are built once, in order, during init, and each takes the next run of codes
 * from ExpressionUtil through the shared expressionCursor. Taps go to the ExpressionInputCallback:
 * a code cell sends a rendered icon unless the callback reports the input is full, and the delete
 * cell asks it to delete.
 */
package cn.lanrabex.social.ui.widget.expression;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.lanrabex.social.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情栏，一页4行，最后一格显示删除
 */
public class ExpressionView extends LinearLayout {

    /**
     * Set through setInputCallback. It must be set before the user taps any cell, since the click
     * listener calls it without a null check.
     */
    ExpressionInputCallback inputCallback;
    Context context;
    private LayoutInflater inflater;
    private ViewPager viewPager;
    private LinearLayout indexView;
    private ImageView[] indexDots;

    /**
     * Total codes to place: 64 with the arrays in ExpressionUtil.
     */
    private int expressionCount = ExpressionUtil.expressionNames.length;
    /**
     * Index of the next code to place. Each PagerItem advances it while filling its grid, so pages
     * must be built in index order.
     */
    private int expressionCursor = 0;
    private int pageCount = 0;
    private int columnCount = 0;


    public ExpressionView(Context context) {
        super(context);
        init(context);
    }

    public ExpressionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setInputCallback(ExpressionInputCallback callback) {
        this.inputCallback = callback;
    }

    private void init(Context context) {

        this.context = context;

        //初始化列数
        WindowManager  wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Integer division drops any partial column. For example, width 1080, margin 16 and cell
        // 128 give (1080 - 32) / 128 = 8 columns. The width must fit at least one cell, or the
        // page count comes out negative.
        columnCount = (wm.getDefaultDisplay().getWidth() - this.context.getResources().getDimensionPixelSize(R.dimen.expression_margin_l_r_t) * 2) / this.context.getResources().getDimensionPixelSize(R.dimen.expression_width);

        //初始化页码
        pageCount = expressionCount / (4 * columnCount - 1);  //一页4行，每行n个，最后一个为删除

        // A page holds 4 * columnCount cells, and the last one is delete, so it shows 4 *
        // columnCount - 1 icons. With 8 columns and 64 icons: 64 / 31 = 2, plus one because 64 %
        // 31 = 2, giving 3 pages.
        if (expressionCount % (4 * columnCount - 1) > 0) pageCount += 1;

        //初始化面板
        inflater = LayoutInflater.from(context);
        // Adds the inflated layout as children of this view; it must contain expression_viewpager
        // and expression_index_view for the lookups below.
        inflater.inflate(R.layout.expression_view, this);
        setOrientation(LinearLayout.VERTICAL);

        this.viewPager = (ViewPager) findViewById(R.id.expression_viewpager);
        this.indexView = (LinearLayout) findViewById(R.id.expression_index_view);

        //初始化pager
        initPager();

    }


    /**
     * 初始化pager
     */
    private void initPager() {

        List<View> viewContainer = new ArrayList<View>();

        // One dot per page, kept so the page listener can recolor dots by index.
        indexDots = new ImageView[pageCount];

        for (int i = 0; i < pageCount; i++) {
            // Each new PagerItem takes codes from expressionCursor, so page i receives codes from
            // i * (4 * columnCount - 1) onward.
            PagerItem pi = new PagerItem(i);
            viewContainer.add(pi.getView2());

            //添加index图标代码
            ImageView dotView = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.expression_dot_size), context.getResources().getDimensionPixelSize(R.dimen.expression_dot_size));
            // Only dots after the first get a left margin, so gaps appear just between dots.
            if (i > 0) {
                params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.expression_dot_margin);

            }
            dotView.setLayoutParams(params);
            // Dot 0 starts selected to match setCurrentItem(0) and the listener's initial
            // currentPage of 0.
            if (i == 0) {
                dotView.setBackgroundResource(R.drawable.expression_dot_selected);

            } else {
                dotView.setBackgroundResource(R.drawable.expression_dot_unselected);

            }

            indexView.addView(dotView);
            indexDots[i] = dotView;

        }

        ExpressionViewPagerAdapter mAdapter = new ExpressionViewPagerAdapter(viewContainer);
        this.viewPager.setAdapter(mAdapter);
        this.viewPager.setCurrentItem(0);

        this.viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    /**
     * 页
     */
    public class PagerItem {

        private int pageIndex;

        private GridView gridView;

        public PagerItem(int index) {
            // Inflated without a parent; ExpressionViewPagerAdapter attaches it when the page is
            // shown.
            this.gridView = (GridView) inflater.inflate(R.layout.expression_pager_item, null);

            // bindGrid fills items from expressionCursor. pageIndex is set after it, which works
            // because getView runs only later, when the grid draws.
            bindGrid();

            this.pageIndex = index;
        }

        ArrayList<String> items = new ArrayList<String>();
        private ExpressionIconAdapter iconAdapter;


        public void bindGrid() {

            this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    //删除按钮
                    if (position == (items.size() - 1)) {
                        // The last cell deletes whatever its item holds, since items always has 4
                        // * columnCount entries.
                        inputCallback.expressionDeleteCallback();

                    } else {

                        String expressionName = items.get(position);

                        // Empty padding cells hold null and are ignored, and a code is sent only
                        // while inputOverLimit is false.
                        if (null != expressionName && !inputCallback.inputOverLimit()) {

                            inputCallback.expressionInputCallback(ExpressionUtil.renderSingleExpression(context, expressionName));
                        }

                    }


                }
            });

            iconAdapter = new ExpressionIconAdapter();

            //补全页面表情
            gridView.setNumColumns(columnCount);


            // Fills exactly 4 * columnCount cells: the last is the delete key, then codes while
            // any remain, then nulls. For example, with 8 columns and 64 codes, page 2 gets codes
            // 62 and 63, then 29 nulls, then the delete cell.
            for (int i = 0; i < (columnCount * 4); i++) {


                // The delete cell's string only needs to be non-null so getView draws the delete
                // icon; neither getView nor the click listener reads its content.
                if (i == (columnCount * 4 - 1)) {
                    //删除按钮占位
                    items.add("2130837954");
                } else if (expressionCursor < expressionCount) {
                    items.add(ExpressionUtil.expressionNames[expressionCursor]);
                    expressionCursor++;
                } else {
                    items.add(null);
                }

            }

            gridView.setAdapter(iconAdapter);

            gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);

        }

        /**
         * 返回当前页
         */
        public View getView2() {

            return this.gridView;
        }

        /**
         * 页面的表情图标
         */
        private class ExpressionIconAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return items == null ? 0 : items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder holder = null;
                if (convertView == null) {

                    holder = new ViewHolder();

                    convertView = inflater.inflate(R.layout.expression_icon_item, null);
                    holder.icon = (ImageView) convertView.findViewById(R.id.expression_icon);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Null marks an empty padding cell, which is shown blank.
                if (null == items.get(position)) {
                    holder.icon.setImageDrawable(null);
                } else {
                    // The delete cell is recognized by position, not by its item value.
                    if (position == (columnCount * 4 - 1)) {

                        holder.icon.setImageResource(R.drawable.smiles_delete);
                    } else {

                        // Each page holds 4 * columnCount - 1 codes, matching how far bindGrid
                        // advanced expressionCursor per page. With 8 columns, page 1 at position 5
                        // shows icon 31 + 5 = 36.
                        holder.icon.setImageResource(ExpressionUtil.expressionIcons[pageIndex * (columnCount * 4 - 1) + position]);
                    }
                }

                return convertView;
            }


        }

    }


    /**
     * Caches the icon view of a cell layout so recycled cells skip findViewById.
     */
    public static class ViewHolder {
        public ImageView icon;
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Starts at 0, matching the dot that initPager marks selected.
         */
        private int currentPage;

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Only the old and new dots change color, so each page switch makes two updates.
            if (currentPage != arg0) {
                indexDots[currentPage].setBackgroundResource(R.drawable.expression_dot_unselected);
                currentPage = arg0;
                indexDots[currentPage].setBackgroundResource(R.drawable.expression_dot_selected);
            }
        }

    }

    public class ExpressionViewPagerAdapter extends PagerAdapter {

        /**
         * Views built once by initPager, one per page, reused instead of recreated.
         */
        private List<View> pages;

        public ExpressionViewPagerAdapter(List<View> list) {
            pages = list;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView(pages.get(position));

        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Page views exist up front, so instantiateItem only attaches one and returns the view
            // itself as the page key.
            view.addView(pages.get(position), 0);

            return pages.get(position);
        }

        @Override
        public int getCount() {

            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Identity comparison works because instantiateItem returns the page view as its key.
            return view == obj;
        }

    }

    /**
     * Implemented by the host of this view to receive inserted icons and delete requests and to
     * report when input is full.
     */
    public interface ExpressionInputCallback {
        public void expressionInputCallback(CharSequence expression);

        public boolean inputOverLimit();

        public void expressionDeleteCallback();
    }

}
