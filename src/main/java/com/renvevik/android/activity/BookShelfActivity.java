/*
 * Shows the locally stored books as a tabbed shelf and drives their downloads and unpacking.
 * loadBooks reads every DownloadInfo from DownloadManager, removes finished records whose files
 * are gone, and groups the rest by type label. buildTabs then turns each group into a ViewPager
 * page holding a GridView, plus a tab button with a sliding indicator. Each grid row gets a
 * BookViewHolder that is also the download callback: it shows progress, pauses or resumes on tap,
 * and starts an UnzipTask when a zip finishes. refreshShelf must run loadBooks before buildTabs,
 * because buildTabs reads categoryLists and fills the lists that loadBooks creates.
 */
package com.renvevik.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.renvevik.android.R;
import com.renvevik.android.download.DownloadCallback;
import com.renvevik.android.download.DownloadInfo;
import com.renvevik.android.download.DownloadManager;
import com.renvevik.android.download.DownloadState;
import com.renvevik.android.utils.ApiPaths;
import com.renvevik.android.utils.SharedPrefs;
import com.renvevik.android.utils.ZipUtils;
import com.renvevik.android.widget.BookView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.ex.DbException;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 我的书架
 */
@ContentView(R.layout.fragment_module1)
public class BookShelfActivity extends BaseActivity {
    /**
     * Shown instead of the tabs when the shelf has no books, and hidden otherwise; refreshShelf
     * switches it.
     */
    @ViewInject(R.id.layout_guide)
    private View guideLayout;
    @ViewInject(R.id.radioGroup)
    private RadioGroup tabGroup;
    @ViewInject(R.id.pager)
    private ViewPager viewPager;
    /**
     * Indicator under the tabs, slid by the tab click animation.
     */
    @ViewInject(R.id.img1)
    private ImageView slideImage;
    @ViewInject(R.id.horizontalScrollView)
    private HorizontalScrollView tabScroll;
    @ViewInject(R.id.cancel_edit)
    private TextView cancelEditView;
    @ViewInject(R.id.edit_book)
    private View editBookView;

    /**
     * Read by every getView to show or hide the delete icons; the edit and cancel_edit handlers
     * flip it and then redraw all grids.
     */
    private boolean editMode = false;
    /**
     * Static, so its value outlives this activity instance; onPageSelected sets it, and
     * refreshHandler and buildTabs read it as an index into gridAdapterList and tabButtonList.
     */
    public static int currentTabIndex;
    private int lastIndex;
    private int counter;
    /**
     * In pixels, always a tab index times indicator_width; each tab click sets it, and the next
     * click uses it as the start X of its slide.
     */
    private float indicatorOffset; // 前一个tab指示符偏移位置
    private ClassifyPagerAdapter pagerAdapter;
    private DownloadManager downloadManager;
    private List<DownloadInfo> allBooks;
    /**
     * Every shown book (type 20 or less, not purged); the same list object is also the first, "全部"
     * tab's list.
     */
    public List<DownloadInfo> shelfBooks;
    /**
     * Books not yet FINISHED, keyed by id; onPageSelected only redraws a page while this map is
     * non-empty.
     */
    public Map<String, DownloadInfo> unfinishedBooks;
    private List<DownloadInfo> pendingBooks;
    /**
     * categoryLists and categoryNames run in parallel: index i is the same tab, page, GridView and
     * adapter in pageViews, gridViews and gridAdapterList.
     */
    private List<List<DownloadInfo>> categoryLists;
    private List<String> categoryNames;
    private int currentPageSize;
    private Map<String, Button> tabButtons;
    private Map<String, View> categoryViews;
    private Map<String, BookListAdapter> gridAdapters;
    private Map<String, List<DownloadInfo>> categoryBooks;
    private List<View> pageViews;
    private List<Button> tabButtonList;
    private List<GridView> gridViews;
    private List<BookListAdapter> gridAdapterList;
    private String logTag = "BookShelfActivity";

    private Map<String, List<DownloadInfo>> booksByType;
    private Map<String, List<BookViewHolder>> statusHolders;
    /**
     * Zip paths for which startUnzip has already launched an UnzipTask; entries are only added, so
     * each path is unpacked at most once per activity instance.
     */
    private Map<String, String> unzippingPaths;
    /**
     * Gets "ok" under a book's path when its download succeeds; buildTabs creates it anew on every
     * rebuild.
     */
    private Map<String, String> unpackedStates;

    private ImageOptions imageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageOptions = new ImageOptions.Builder().build();
        unzippingPaths = new HashMap<>();
        // On first creation shelfBooks is still null, so the tabs stay hidden until refreshShelf
        // finds books.
        if(shelfBooks == null || shelfBooks.isEmpty()){
            tabScroll.setVisibility(View.GONE);
        }
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The shelf is only loaded once read access to external storage is granted; on denial
        // nothing is loaded and the view stays empty.
        requestPermission(permissions, true, new PermissionCallback() {
            @Override
            public void onGranted() {
                refreshShelf();
            }

            @Override
            public void onDenied() {

            }
        });
        currentTabIndex = 0;
    }

    @Event(R.id.cancel)
    private void onBackClick(View v){
        finish();
    }

    @Event(R.id.edit_book)
    private void onEditClick(View v){
        // The edit and done handlers swap which control is visible, then redraw every grid so
        // getView applies the new editMode to each delete icon.
        editMode = true;
        cancelEditView.setVisibility(View.VISIBLE);
        editBookView.setVisibility(View.GONE);
        notifyAllAdapters();
    }

    @Event(R.id.cancel_edit)
    private void onEditDoneClick(View v){
        editMode = false;
        cancelEditView.setVisibility(View.GONE);
        editBookView.setVisibility(View.VISIBLE);
        notifyAllAdapters();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Static flag on BookView, set each time the activity starts.
        BookView.BOOKCLOSE = true;
        // One-shot redraw of the current tab one second after start.
        refreshHandler.sendEmptyMessageDelayed(0, 1000);
    }

    public void refreshShelf() {
        // Old tab buttons are removed first because buildTabs adds a fresh set to tabGroup;
        // without this the tabs would double on each refresh.
        if(tabGroup != null && tabGroup.getChildCount()>0){
            tabGroup.removeAllViews();
        }
        loadBooks();
        buildTabs();
        // Tabs and the edit button show only when some book survived loadBooks; otherwise the
        // guide layout takes their place.
        if(shelfBooks != null && !shelfBooks.isEmpty()) {
            tabScroll.setVisibility(View.VISIBLE);
            guideLayout.setVisibility(View.GONE);
            editBookView.setVisibility(View.VISIBLE);
        }else {
            tabScroll.setVisibility(View.GONE);
            guideLayout.setVisibility(View.VISIBLE);
            editBookView.setVisibility(View.GONE);
        }
    }

    @Event(R.id.back)
    private void onHeaderBackClick(View v){
        finish();
    }

    /**
     * Ignores the message contents and redraws only the current tab's grid. It returns early
     * before loadBooks has run or when there are no tabs.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(gridAdapterList == null || gridAdapterList.size() == 0){
                return;
            }
            BookListAdapter currentAdapter = gridAdapterList.get(currentTabIndex);
            if(currentAdapter != null){
                currentAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * 初始化分类页面和tabs
     */
    public void buildTabs(){
        // These maps are keyed by category name and rebuilt here, while the lists they mirror are
        // created in loadBooks.
        gridAdapters = new HashMap<>();
        categoryBooks = new HashMap<>();
        unpackedStates = new HashMap<>();
        categoryViews = new HashMap<>();
        tabButtons = new HashMap<>();

        for(int i=0; i<categoryLists.size(); i++){
            View pageView = getLayoutInflater().inflate(R.layout.classify_content_layout, null);
            GridView bookGrid = (GridView) pageView.findViewById(R.id.lv_download);
            List<DownloadInfo> list = categoryLists.get(i);
            // The adapter holds the very list stored in categoryLists, so removals made by
            // removeBook show after a redraw.
            BookListAdapter adapter = new BookListAdapter(list,i);
            bookGrid.setAdapter(adapter);
            bookGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            pageViews.add(pageView);
            gridViews.add(bookGrid);
            // 保存adapter用以更新数据
            gridAdapterList.add(adapter);
            gridAdapters.put(categoryNames.get(i), adapter);
            categoryBooks.put(categoryNames.get(i), list);
            categoryViews.put(categoryNames.get(i), pageView);
        }
        // 设置pager适配器
        pagerAdapter = new ClassifyPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // 构建顶部的分类tabs
        for(int i=0; i<categoryNames.size(); i++){
            final Button pageButton = new Button(getApplication());
            pageButton.setBackgroundColor(Color.WHITE);
            pageButton.setPadding(10, 10, 10, 10);
            pageButton.setWidth((int)this.getResources().getDimension(R.dimen.indicator_width));
            pageButton.setTextColor(Color.BLACK);
            pageButton.setTextSize(16);
            pageButton.setText(categoryNames.get(i));
            pageButton.setTag(i);
            final int index = i;
            pageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example with indicator_width 100px, going from tab 0 to tab 2: the indicator
                    // slides from 0 to 200 and fillAfter keeps it there. indicatorOffset becomes
                    // 200, and the strip scrolls to 100 so one tab to the left stays in view.
                    AnimationSet animationSet = new AnimationSet(true);
                    int idx = (Integer)view.getTag();
                    // 准备下划线平移动画
                    TranslateAnimation translateAnimation = new TranslateAnimation(
                            indicatorOffset, getResources().getDimension(R.dimen.indicator_width)*idx, 0, 0);
                    animationSet.addAnimation(translateAnimation);
                    animationSet.setFillBefore(false);
                    animationSet.setFillAfter(true);
                    animationSet.setDuration(100);
                    slideImage.startAnimation(animationSet);
                    // ViewPager fires onPageSelected only when the page actually changes, so the
                    // performClick that listener makes on this same button ends here without a
                    // loop.
                    viewPager.setCurrentItem(index);
                    // 记录新的指示符偏移
                    indicatorOffset = idx*getResources().getDimension(R.dimen.indicator_width);
                    tabScroll.smoothScrollTo((int)indicatorOffset - (int)getResources().getDimension(R.dimen.indicator_width), 0 );
                }
            });
            tabButtonList.add(pageButton);
            tabButtons.put(categoryNames.get(i), pageButton);

            tabGroup.addView(pageButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // 设置页面切换监听器
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // Reselects the tab left open earlier; tab 0 needs no click since it is the default page.
        // currentTabIndex must be below the number of tabs built, or get throws.
        if(currentTabIndex > 0) tabButtonList.get(currentTabIndex).performClick();
    }

    public void loadBooks(){
        // All lists are created here, so anything read before the first loadBooks is still null.
        shelfBooks = new ArrayList<>();
        categoryLists = new ArrayList<>();
        categoryNames = new ArrayList<>();
        pageViews = new ArrayList<>();
        tabButtonList = new ArrayList<>();
        gridAdapterList = new ArrayList<>();
        gridViews = new ArrayList<>();
        booksByType = new HashMap<>();
        statusHolders = new HashMap<>();

        unfinishedBooks = new HashMap<>();

        downloadManager = DownloadManager.getInstance();
        allBooks = downloadManager.getAll();

        List<DownloadInfo> deleted = new ArrayList<>();
        for(DownloadInfo book : allBooks){
            // A book's unpacked folder is its local path plus "_suny100". A finished book whose
            // folder and zip are both gone is collected here and removed from storage after the
            // loop, so it never reaches any tab. One with its zip left is unzipped by its row.
            File file = new File(book.getPath()+"_suny100");
            if(!file.exists() && !new File(book.getPath()).exists() && book.getState() == DownloadState.FINISHED){
                deleted.add(book);
                continue;
            }
            // Books with a type above 20 stay in storage but appear on no tab. The type is used
            // directly as an index into ApiPaths.stringTypeLabels, so it must be non-negative and
            // within that array. Books whose types share a label share one list.
            if(book.getType()<=20) {
                int cat = book.getType();
                String type = ApiPaths.stringTypeLabels[cat];
                List<DownloadInfo> typeList = booksByType.get(type);
                if (typeList == null) {
                    typeList = new ArrayList<>();
                    booksByType.put(type, typeList);
                }
                if(book.getState().value() != DownloadState.FINISHED.value())
                    unfinishedBooks.put(book.getId(), book);
                typeList.add(book);
                shelfBooks.add(book);
            }
        }

        // Each failed delete is printed and skipped, so it does not stop the rest.
        for(DownloadInfo book : deleted) {
            try {
                downloadManager.deleteInfo(book);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        // "全部" is always the first tab and shares the shelfBooks list itself. It is added whenever
        // getAll returned any record, so it can show an empty grid. The order of the other tabs
        // follows HashMap iteration, not category number.
        if(allBooks != null && !allBooks.isEmpty()){
            categoryNames.add("全部");
            categoryLists.add(shelfBooks);
        }
        for(Map.Entry<String, List<DownloadInfo>> entry : booksByType.entrySet()){
            categoryNames.add(entry.getKey());
            categoryLists.add(entry.getValue());
        }
    }

    /**
     * Does nothing before loadBooks has created gridAdapterList.
     */
    public void notifyAllAdapters() {
        Log.d(logTag, "notifyAllAdapter: ");
        if (gridAdapterList != null) {
            for (int i = 0; i < gridAdapterList.size(); i++) {
                BookListAdapter adapter = gridAdapterList.get(i);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 分类页面PagerAdapter
     */
    private class ClassifyPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(View container, int position, Object object) {
            // Positions past the current pageViews list are skipped rather than indexed.
            if(position < pageViews.size())
                ((ViewPager) container).removeView(pageViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

    }

    /**
     * Returns the absolute path of the first entry whose name starts with "book" in the unpacked
     * folder. It returns null when the folder is missing, empty or has no such entry, and the
     * order follows listFiles, which is unsorted.
     */
    private String findBookFile(String dirPath){
        File bookDir = new File(dirPath);
        if(bookDir.exists()){
            File[] list = bookDir.listFiles();
            if(list ==null || list.length == 0) return null;
            for(File file:list){
                if(file.getName().startsWith("book")){
                    return file.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * One per tab, over that tab's list; each getView builds a new BookViewHolder and records it
     * in holders under its DownloadInfo.
     */
    private class BookListAdapter extends BaseAdapter{
        private List<DownloadInfo> books;
        private Map<DownloadInfo, BookViewHolder> holders;
        private BookListAdapter(List<DownloadInfo> list, int index){
            this.books = list;
            this.holders = new HashMap<>();
        }
        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final DownloadInfo info = books.get(position);
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.download_item, null);
            BookViewHolder holder = new BookViewHolder(view, info);

            RelativeLayout.LayoutParams coverLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The cover width is 0.253 of MainActivity.screenWidth, and its height keeps a 0.7
            // width-to-height ratio. For example, 1080 gives w = 273 and h = 390. The item is
            // 50dp taller than the cover.
            int w =(int)(MainActivity.screenWidth * 0.253);
            int h = (int)(w/0.7);
            coverLayoutParams.width = w;
            coverLayoutParams.height =h;
            holder.coverImage.setLayoutParams(coverLayoutParams);
            RelativeLayout.LayoutParams itemLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            itemLayoutParams.width=w;
            itemLayoutParams.height=DensityUtil.dip2px(50)+h;
            itemLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            holder.itemLayout.setLayoutParams(itemLayoutParams);
            holder.bindInfo(info);

            // A cover unpacked on disk wins over the remote URL, so finished books show their
            // local image.
            String imageUrl = info.getCoverUrl();
            String bookFilePath = findBookFile(info.getPath()+"_suny100");
            if(!TextUtils.isEmpty(bookFilePath)){
                imageUrl = bookFilePath;
            }
            x.image().bind(holder.coverImage, imageUrl, imageOptions, null);
            holder.nameText.setText(info.getLabel());
            holder.bookView.setDownLoadInfo(info);
            // A finished book hides its progress ring and asks to unpack, which does nothing if
            // the folder exists or an unpack is running. A started one is handed to the manager
            // again with a fresh holder as its callback each time the row is drawn. Any other
            // state shows "暂停" and the saved progress, and a tap on the ring resumes it.
            if(info.getState() == DownloadState.FINISHED){
                holder.progressBar.setVisibility(View.GONE);
                startUnzip(holder);
            }else if(info.getState() == DownloadState.STARTED){
                downloadManager.start(info, new BookViewHolder(view, info));
            }else {
                holder.progressBar.setText("暂停");
                holder.progressBar.setProgress(info.getProgress());
                holder.progressBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        info.setState(DownloadState.STARTED);
                        BookViewHolder newHolder=new BookViewHolder(view, info);
                        downloadManager.start(info, newHolder);
                    }
                });
            }

            if(editMode){
                holder.deleteButton.setVisibility(View.VISIBLE);
            }else {
                holder.deleteButton.setVisibility(View.GONE);
            }
            // The listener is set in both modes; the icon is just hidden outside edit mode.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(info);
                }
            });

            holders.put(info, holder);
            return view;
        }
    }

    /**
     * The record is deleted first; if deleteInfo throws, the lists stay as they are. The book is
     * then removed from every category list, which covers "全部" too, since that list is shelfBooks,
     * and each adapter is found by name and redrawn.
     */
    private void removeBook(DownloadInfo book) throws DbException {
        downloadManager.deleteInfo(book);
        downloadManager = DownloadManager.getInstance();
        allBooks = downloadManager.getAll();
        for(int i=0;i<categoryLists.size(); i++)
        {
            categoryLists.get(i).remove(book);
            gridAdapters.get(categoryNames.get(i)).notifyDataSetChanged();
        }
    }

    /**
     * Any exception from removeBook is printed and the dialog closes; the book then stays on the
     * shelf.
     */
    private void confirmDelete(final DownloadInfo book){
        new AlertDialog.Builder(BookShelfActivity.this).setMessage("确定要删除这本书？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        removeBook(book);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            })
                .setNegativeButton("取消", new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }

            })
            .show();
    }

    /**
     * 监听分类页面切换
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * Clicking the matching tab syncs the indicator animation and scroll with a swipe. The
         * page is redrawn only while some shown book is unfinished, so live progress shows on the
         * new page.
         */
        @Override
        public void onPageSelected(int position) {
            Log.d(logTag, "onPageSelected: pos="+position);
            BookShelfActivity.currentTabIndex = position;
            // 同步顶部tab指示符
            tabButtonList.get(position).performClick();
            if(unfinishedBooks != null && unfinishedBooks.size()>0 && gridAdapterList != null && categoryLists != null
                    && gridAdapterList.size()>0
                    && categoryLists.size()>0
                    ){
                // 刷新当前分类列表
                gridAdapterList.get(position).notifyDataSetChanged();
            }
        }
    }

    /**
     * Row view holder and download callback in one: its fields are injected from the row view
     * passed to the constructor, and the manager reports progress for downloadInfo through its
     * callbacks.
     */
    public class BookViewHolder extends DownloadCallback{

        @ViewInject(R.id.book_image)
        ImageView coverImage;
        @ViewInject(R.id.book_nm)
        TextView nameText;
        @ViewInject(R.id.download_pb)
        DonutProgress progressBar;
        @ViewInject(R.id.delete)
        ImageView deleteButton;
        @ViewInject(R.id.bookview)
        BookView bookView;

        @ViewInject(R.id.book_layout)
        View itemLayout;
        public BookViewHolder(View convertView, DownloadInfo downloadInfo) {
            super(convertView, downloadInfo);
        }

        @Override
        public void bindInfo(DownloadInfo downloadInfo) {
            super.bindInfo(downloadInfo);
        }
        @Event(R.id.download_pb)
        private void onStateClick(View view){
            // The state comes from the manager's stored record for this task, not from the
            // in-memory info. Pausing stores "stop" under the record id in SharedPrefs, and resuming
            // clears it to an empty string.
            DownloadInfo storedInfo = downloadManager.getDownloadInfo(downloadInfo.getId());
            // getDownloadInfo must still find this id; a null record would throw here.
            DownloadState state = storedInfo.getState();
            switch (state){
                case WAITING:
                case STARTED:
                    downloadManager.pause(downloadInfo);
                    progressBar.setText("暂停");
                    SharedPrefs.put(getApplicationContext(),storedInfo.getId(),"stop");
                    break;
                case ERROR:
                case STOPPED:
                    // Passing this holder makes it the callback for the resumed download, so its
                    // ring gets further progress.
                    downloadManager.start(downloadInfo,this);
                    progressBar.setText("开始");
                    SharedPrefs.put(getApplicationContext(),storedInfo.getId(), "");
                    break;
                case FINISHED:
                    progressBar.setText("完成");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onWaiting() {
            progressBar.setText("等待");
        }

        @Override
        public void onStarted() {
            progressBar.setText("开始");
        }

        @Override
        public void onProgress(long total, long pos) {
            // The percentage comes from downloadInfo.getProgress, not from total and pos.
            progressBar.setText(downloadInfo.getProgress() + "%");
            progressBar.setProgress(downloadInfo.getProgress());
        }

        @Override
        public void onDownloadSuccess(File file) {
            // Starts unpacking the finished zip, marks the path "ok", and drops the book from
            // unfinishedBooks so page swipes stop forcing redraws once none remain.
            BookShelfActivity.this.startUnzip(this);
            BookShelfActivity.this.unpackedStates.put(downloadInfo.getPath(), "ok");
            BookShelfActivity.this.unfinishedBooks.remove(downloadInfo.getId());
            progressBar.setText("解压");
        }

        @Override
        public void onDownloadError(Throwable ex, boolean isOnCallback) {

        }

        @Override
        public void onDownloadCancelled(Callback.CancelledException cex) {

        }
    }

    /**
     * Unpacks the zip at a book's path P into the folder "P_suny100". It skips when that folder
     * exists or an unpack was already started for P. P is recorded before checking that the zip
     * exists, so a missing zip is not tried again in this activity.
     */
    private void startUnzip(BookViewHolder holder){
        String bookLocalPath = holder.downloadInfo.getPath();
        if(new File(bookLocalPath+"_suny100").exists()){
            return;
        }
        if(unzippingPaths.get(bookLocalPath) != null) return;
        if(unzippingPaths.get(bookLocalPath) == null) {
            unzippingPaths.put(bookLocalPath, bookLocalPath);
            File file = new File(bookLocalPath);
            if (file.exists()) {
                new UnzipTask(bookLocalPath,holder).execute(bookLocalPath, bookLocalPath+"_suny100");
            }
        }
    }

    /**
     * params[0] is the zip and params[1] the target folder; zipPath is kept so the zip can be
     * deleted after success.
     */
    class UnzipTask extends AsyncTask<String, Integer, Boolean> {//第一个参数是传给后台任务的参数类型
        String zipPath;
        BookViewHolder holder;
        public UnzipTask(String zipPath, BookViewHolder holder){
            this.zipPath = zipPath;
            this.holder = holder;
        }
        @Override
        protected Boolean doInBackground(String... params) {//执行解压
            return unzipFiles(params);
        }

        @Override
        protected void onPreExecute() {//在doInBackgroud 执行前调用，主要是界面处理
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {//当后台任务完成后会被调用，参数就是后台任务返回的值
            onUnzipFinished(result);
        }

        @Override
        protected void onCancelled() {//当任务被取消时调用，对doInbackgroud 执行的响应
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {//doInbackgroud里的publishProgress(...)被调用后的处理，主要是界面处理
            onUnzipProgress(values);
        }


        /**
         * Reports false only on IOException; any other exception from ZipUtils.unzip is not caught
         * here.
         */
        protected Boolean unzipFiles(String... params) {//参数: zip源文件, 目标文件夹
            Boolean success = true;
            File sourceFile = new File(params[0]);
            try {
                ZipUtils.unzip(sourceFile, params[1]);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
            return success;
        }

        protected void onUnzipFinished(Boolean result) {
            super.onPostExecute(result);
            // On success the zip is deleted and the ring hidden, and the unpacked folder alone
            // then keeps the record alive in loadBooks. On failure both stay, and the path remains
            // in unzippingPaths, so startUnzip does not retry it.
            if (result) {
                new File(zipPath).delete();
                holder.progressBar.setVisibility(View.GONE);
            }
        }

        protected void onUnzipProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

    }

}
