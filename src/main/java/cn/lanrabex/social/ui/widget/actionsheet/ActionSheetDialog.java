/*
 * Builds a list dialog anchored to the bottom of the screen, configured through a fluent Builder.
 * The setters only store options. buildWithLayout inflates a layout that must contain title,
 * sheetList and cancel views, fills the title, binds the item list through an inner adapter, wires
 * the cancel row, stretches the layout to screen width and sets it as content. Tapping a row
 * passes its index to the item listener and dismisses the dialog; tapping cancel calls the cancel
 * listener if one is set and dismisses.
 */
package cn.lanrabex.social.ui.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;

import java.util.ArrayList;

public class ActionSheetDialog extends Dialog {

    public ActionSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Runs on each show, so any dialog built here appears at the bottom edge, whether the builder
     * or the caller shows it.
     */
    @Override
    public void show() {
        super.show();

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0; //窗口位于屏幕中央
        lp.gravity = Gravity.BOTTOM; //窗口位于屏幕底部
        dialogWindow.setAttributes(lp);
    }

    //------------------------------------------------
    // Builder
    //------------------------------------------------
    public static class Builder {
        private Context context;
        private boolean showCancel = true;
        /**
         * -1 keeps the cancel view's own layout margin. Any other value replaces its layout params
         * with a top margin of that many pixels.
         */
        private int cancelMargin = -1;
        /**
         * -1 leaves the ListView's own divider height.
         */
        private int dividerHeight = -1;
        private CharSequence title;
        private ActionSheetStyle titleStyle = ActionSheetStyle.normal;
        private ActionSheetStyle cancelStyle = ActionSheetStyle.normal;
        /**
         * When null, bindList attaches no adapter and the list stays empty.
         */
        private ArrayList<ActionSheetItem> items = null;
        
        OnActionSheetItemClickListener itemClickListener;
        OnActionSheetCancelClickListener cancelClickListener;
        /**
         * -1 marks no row, since positions start at 0. The row at this position shows the
         * checkmark.
         */
        private int selectedIndex = -1;

        /**
         * The context inflates the views, reads the colors, and becomes the dialog's context.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setShowCancel(boolean showCancel) {
            this.showCancel = showCancel;
            return this;
        }

        public Builder setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitleStyle(ActionSheetStyle style) {
            this.titleStyle = style;
            return this;
        }  

        public Builder setCancelStyle(ActionSheetStyle style) {
            this.cancelStyle = style;
            return this;
        }  

        public Builder setItems(ArrayList<ActionSheetItem> items) {
            this.items = items;
            return this;
        }


        public Builder setCancelMargin(int margin) {
            this.cancelMargin = margin;
            return this;
        }
        
        public Builder setItemClickListener(OnActionSheetItemClickListener listener) {
            this.itemClickListener = listener;
            return this;
        }
        
        public Builder setCancelClickListener(OnActionSheetCancelClickListener listener) {
            this.cancelClickListener = listener;
            return this;
        }

        public ActionSheetDialog build() {
            return buildWithLayout(R.layout.action_sheet_layout);
        }

        /**
         * Title, list and cancel are bound in that order into the same inflated layout.
         * setMinimumWidth with the display width makes the sheet span the screen. Touching outside
         * dismisses the dialog without calling the cancel listener.
         */
        public ActionSheetDialog buildWithLayout(int layoutId) {
            final ActionSheetDialog dialog = new ActionSheetDialog(context, R.style.ActionSheet);
            LayoutInflater inflater = LayoutInflater.from(context);
            final LinearLayout layout = (LinearLayout) inflater.inflate(layoutId, null);
            bindTitle(layout);
            bindList(layout, dialog);
            bindCancel(layout, dialog);
            
            layout.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(layout);
            
            return dialog;
        }
        
        /**
         * A null title hides the title view; otherwise the view gets the text and titleStyle.
         */
        private void bindTitle(LinearLayout layout) {
            TextView titleTextView = (TextView) layout.findViewById(R.id.title);           
            if (title != null) {
                titleTextView.setText(title);
                applyTextStyle(titleTextView, titleStyle);
            } else {
                titleTextView.setVisibility(View.GONE);
            }
        }
        
        private void bindList(LinearLayout layout, final ActionSheetDialog dialog) {
            ListView listView = (ListView) layout.findViewById(R.id.sheetList);
            
            if (items != null) {
                listView.setAdapter(new ActionSheetAdapter());
                if (dividerHeight != -1) {
                    listView.setDividerHeight(dividerHeight);
                }
                // The listener receives the row position before the dialog is dismissed.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        itemClickListener.onItemClick(position);
                        dialog.dismiss();
                    }
                });
            }
        }
        
        /**
         * Hidden when showCancel is false. Otherwise the view is shown and styled, and a tap
         * always dismisses the dialog, calling cancelClickListener first when one is set.
         */
        private void bindCancel(LinearLayout layout, final ActionSheetDialog dialog) {
            TextView titleTextView = (TextView) layout.findViewById(R.id.cancel);           
            if (showCancel) {
                titleTextView.setVisibility(View.VISIBLE);
                applyTextStyle(titleTextView, cancelStyle);
                if (cancelMargin != -1) {
                    // New params replace the layout's own: full width, wrap height and only a top
                    // margin.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, cancelMargin, 0, 0);
                    titleTextView.setLayoutParams(layoutParams);
                }
                
                if (cancelClickListener != null) {
                    titleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelClickListener.onCancelClick();
                            dialog.dismiss();
                        }
                    });
                } else {
                    titleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                titleTextView.setVisibility(View.GONE);
            }
        }

        /**
         * Builds with the default layout and shows it at once, returning the dialog so the caller
         * can dismiss it.
         */
        public ActionSheetDialog show2() {
            ActionSheetDialog dialog = build();
            dialog.show();
            return dialog;
        }

        public ActionSheetDialog showWithLayout(int layoutId) {
            ActionSheetDialog dialog = buildWithLayout(layoutId);
            dialog.show();
            return dialog;
        }

        /**
         * Only blocker gets its own text and background colors; critical, major, minor, normal and
         * null all use the normal pair.
         */
        private void applyTextStyle(TextView textView, ActionSheetStyle style) {
            if (ActionSheetStyle.blocker == style) {
                textView.setTextColor(context.getResources().getColor(R.color.acitonsheet_item_text_blocker));
                textView.setBackgroundColor(context.getResources().getColor(R.color.acitonsheet_item_bg_blocker));
            } else if (ActionSheetStyle.critical == style) {
                textView.setTextColor(context.getResources().getColor(R.color.acitonsheet_item_text_normal));
                textView.setBackgroundColor(context.getResources().getColor(R.color.acitonsheet_item_bg_normal));
            } else if (ActionSheetStyle.major == style) {
                textView.setTextColor(context.getResources().getColor(R.color.acitonsheet_item_text_normal));
                textView.setBackgroundColor(context.getResources().getColor(R.color.acitonsheet_item_bg_normal));
            } else if (ActionSheetStyle.minor == style) {
                textView.setTextColor(context.getResources().getColor(R.color.acitonsheet_item_text_normal));
                textView.setBackgroundColor(context.getResources().getColor(R.color.acitonsheet_item_bg_normal));
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.acitonsheet_item_text_normal));
                textView.setBackgroundColor(context.getResources().getColor(R.color.acitonsheet_item_bg_normal));
            }
        }

        /**
         * Same mapping as applyTextStyle, but the background goes on the row container rather than
         * on the text view.
         */
        private void applyItemStyle(RelativeLayout content, TextView textView, ActionSheetStyle style) {
            if (ActionSheetStyle.blocker == style) {
                textView.setTextColor(context.getResources().getColor(R.color.acitonsheet_item_text_blocker));
                content.setBackgroundColor(context.getResources().getColor(R.color.acitonsheet_item_bg_blocker));
            } else if (ActionSheetStyle.critical == style) {
                textView.setTextColor(context.getResources().getColor(R.color.acitonsheet_item_text_normal));
                content.setBackgroundColor(context.getResources().getColor(R.color.acitonsheet_item_bg_normal));
            } else if (ActionSheetStyle.major == style) {
                textView.setTextColor(context.getResources().getColor(R.color.acitonsheet_item_text_normal));
                content.setBackgroundColor(context.getResources().getColor(R.color.acitonsheet_item_bg_normal));
            } else if (ActionSheetStyle.minor == style) {
                textView.setTextColor(context.getResources().getColor(R.color.acitonsheet_item_text_normal));
                content.setBackgroundColor(context.getResources().getColor(R.color.acitonsheet_item_bg_normal));
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.acitonsheet_item_text_normal));
                content.setBackgroundColor(context.getResources().getColor(R.color.acitonsheet_item_bg_normal));
            }
        }
            
        /**
         * Reads the builder's items and selectedIndex directly, so rows reflect their values at
         * the moment each row is drawn.
         */
        class ActionSheetAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return items == null ? 0 : items.size();
            }
    
            @Override
            public Object getItem(int position) {
                return items == null ? null : items.get(position);
            }
    
            @Override
            public long getItemId(int position) {
                // A row's position doubles as its id.
                return position;
            }
    
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row carries its ViewHolder as a tag, which saves the findViewById
                // lookups.
                ViewHolder holder = null;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.action_sheet_item, null);
                    holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
                    holder.content = (TextView) convertView.findViewById(R.id.content);
                    holder.checkmark = (ImageView) convertView.findViewById(R.id.checkmark);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }
    
                final ActionSheetItem item = (ActionSheetItem) items.get(position);
                // Both branches set visibility because a recycled row may still show the checkmark
                // from another position.
                if (position == selectedIndex) {
                    holder.checkmark.setVisibility(View.VISIBLE);
                } else {
                    holder.checkmark.setVisibility(View.GONE);
                }
                holder.content.setText(item.text);
                applyItemStyle(holder.container, holder.content, item.style);
                return convertView;
            }
            
            class ViewHolder {
                RelativeLayout container;
                ImageView checkmark;
                TextView content;
            }
        }
    }     

    //------------------------------------------------
    // Inner Types
    //------------------------------------------------
    public interface OnActionSheetItemClickListener {
        public void onItemClick(int index);
    }

    public interface OnActionSheetCancelClickListener {
        public void onCancelClick();
    }
}
