/*
 * Gets the book list for one book type and shows it as a grid of covers and names; a tap opens
 * BookDetailActivity. The type from the Intent picks both the title label and the list path.
 * loadBooks runs once in onCreate, and showBooks builds the adapter and the click listener over
 * the returned list.
 */
package com.renvevik.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvevik.android.R;
import com.renvevik.android.entry.BookDetail;
import com.renvevik.android.entry.BookListBase;
import com.renvevik.android.fragment.ModuleBFragment;
import com.renvevik.android.utils.ApiPaths;
import com.renvevik.android.utils.ResponseDecoder;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import java.util.List;

/**
 * 在线书本: 一种类型的书本列表, 点击打开书本详情
 */
@ContentView(R.layout.activity_online_book)
public class OnlineBookActivity extends BaseActivity {
    @ViewInject(R.id.title_tv)
    private TextView titleView;
    @ViewInject(R.id.online_book_grid)
    private GridView gridView;
    private int bookType;
    private ImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to type 0; the value must be a valid index into both stringTypeLabels and
        // bookListPaths.
        bookType = getIntent().getIntExtra(ModuleBFragment.EXTRA_BOOK_TYPE, 0);
        titleView.setText(ApiPaths.stringTypeLabels[bookType]);
        // The disabled cover shows while a cover loads and when it fails, and covers are stretched
        // to fill the cell.
        imageOptions = new ImageOptions.Builder().setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setLoadingDrawableId(R.mipmap.book_disable_cover)
                .setFailureDrawableId(R.mipmap.book_disable_cover)
                .build();
        loadBooks();
    }

    @Event(R.id.back)
    private void onBackClick(View view) {
        finish();
    }

    private void loadBooks() {
        // A plain GET, without the session cookie that the book structure and login requests send.
        RequestParams params = new RequestParams(ApiPaths.websiteBaseUrl + ApiPaths.bookListPaths[bookType]);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // ResponseDecoder turns the raw text into JSON before Gson reads it.
                BookListBase base = new Gson().fromJson(ResponseDecoder.decode(result), BookListBase.class);
                // Only code 0 shows the list; any other code shows the server's errorInfo.
                if (base.getErrorCode() == 0) {
                    showBooks(base.getBOOK_LIST());
                } else {
                    showToast(base.getErrorInfo());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network error leaves the grid empty.
                showToast("网络异常, 请稍后再试");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void showBooks(final List<BookDetail> books) {
        // The adapter and the listener both read the books list passed in, so positions in the
        // grid are indexes into it.
        gridView.setAdapter(new BaseAdapter() {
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
            public View getView(int position, View convertView, ViewGroup parent) {
                // Cells are reused, so the name and cover are set on every call.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.online_book_item, parent, false);
                }
                BookDetail book = books.get(position);
                ((TextView) convertView.findViewById(R.id.book_nm)).setText(book.getBOOK_NAME());
                x.image().bind((ImageView) convertView.findViewById(R.id.book_image), book.getBOOK_IMAGE(), imageOptions);
                return convertView;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OnlineBookActivity.this, BookDetailActivity.class);
                // The type goes along under ModuleBFragment.EXTRA_BOOK_TYPE, the same key this
                // screen reads.
                intent.putExtra(BookDetailActivity.EXTRA_BOOK_ID, books.get(position).getBOOK_ID());
                intent.putExtra(ModuleBFragment.EXTRA_BOOK_TYPE, bookType);
                startActivity(intent);
            }
        });
    }
}
