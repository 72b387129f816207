/*
 * Dialog that lists singers from the local database and hands a chosen singer to a listener. After
 * its views are ready it refreshes the singer table from the server when online, and every outcome
 * of that refresh, or being offline, ends in loadData reading the sorted table on the UI thread. A
 * tap on a row looks up the singer in that same list, passes it on and closes the dialog.
 */
package com.evtevik.khmersong.singer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.orm.SugarRecord;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.app.MyApp;
import com.evtevik.khmersong.db.Singer;
import com.evtevik.khmersong.server.ApiCallListnerV1;
import com.evtevik.khmersong.server.Server;
import com.evtevik.khmersong.server.SeverHelper;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.rest.spring.annotations.RestService;

import evtevik.tool.Debug;
import evtevik.tool.DeviceUtils;
import evtevik.widget.CustomRecyclerView;

@EFragment(R.layout.fragment_singer_list)
public class SingerListDialogFragment extends DialogFragment {

    protected SingerListDialogListner singerListDialogListner;

    public void setSingerListDialogListner(SingerListDialogListner singerListDialogListner) {
        this.singerListDialogListner = singerListDialogListner;
    }

    public interface SingerListDialogListner {
        void onSingerSeleted(Singer singer);
    }

    @ViewById
    protected CustomRecyclerView rv;

    @ViewById
    protected View layLoading;

    protected SingerAdapter adapter;

    @RestService
    protected Server server;
    @App
    protected MyApp app;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Frameless style with the app's dialog theme; it is set in onCreate, before the dialog is
        // created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyMaterialThemeDialog);


    }


    @Click(R.id.btnClose)
    protected void onClickClose() {
        dismiss();
    }

    @AfterViews
    protected void afterViews() {

        rv.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(mLayoutManager);
        // onSingerClickListner is a field initialised when the fragment is constructed, so it is
        // already set when the adapter receives it here.
        adapter = new SingerAdapter(getActivity(), onSingerClickListner);
        rv.setAdapter(adapter);

        // getActivity() is passed as the context, so the refresh and the online check use the
        // hosting activity.
        callApi(getActivity());
    }


    SingerAdapter.OnItemClickListner onSingerClickListner = new SingerAdapter.OnItemClickListner() {
        @Override
        public void onItemClick(int position, View v) {
            if (singerListDialogListner != null && position != RecyclerView.NO_POSITION) {
                // Indexes the list last loaded by loadData, which must line up with what the
                // adapter shows; the dialog stays open if no listener is set, or if the tap came
                // while the list was relaid out and has no position.
                singerListDialogListner.onSingerSeleted(signers.get(position));
                dismiss();
            }
        }
    };


    /**
     * The same list object is handed to the adapter, so a row's adapter position indexes the
     * singer it shows.
     */
    protected List<Singer> signers;

    /**
     * Runs on the UI thread, so the refresh callbacks, which arrive on a background thread, can
     * call it directly.
     */
    @UiThread
    protected void loadData() {
        // Two name-sorted groups are joined: names without the quoted Khmer substring first, then
        // names containing it; both skip the '---' placeholder and empty names, and the filters do
        // not overlap, so union all adds no duplicates.
        signers = SugarRecord.findWithQuery(Singer.class, "select * from (select * from (select *,CAST(singer_id as decimal) [ordering] from singer where singer_name != '---' and length(singer_name)>0 and singer_name NOT LIKE '%និង%') order by singer_name)\n" +
                "union all\n" +
                "select * from (select * from (select *,CAST(singer_id as decimal) [ordering] from singer where singer_name != '---' and length(singer_name)>0 and singer_name LIKE '%និង%') order by singer_name)\n");
        adapter.setData(signers);
        adapter.notifyDataSetChanged();
        layLoading.setVisibility(View.INVISIBLE);
    }


    @Background
    protected void callApi(Context context) {
        // Offline, the server call is skipped and whatever singers are already stored are shown.
        if (DeviceUtils.isOnline(context)) {
            layLoading.setVisibility(View.VISIBLE);
            MyApp app = (MyApp) context.getApplicationContext();
            // A new helper is made for each call, so it shares no remembered song state with any
            // other helper.
            SeverHelper severHelper = new SeverHelper();
            severHelper.callApiGetSinger(context, app.getServer(), apiCallListnerV1LoadSinger);
        } else {
            loadData();
        }
    }

    /**
     * Every outcome ends in loadData, so the dialog shows the stored table whether the refresh
     * saved new rows, was skipped by the hourly limit or failed.
     */
    ApiCallListnerV1 apiCallListnerV1LoadSinger = new ApiCallListnerV1() {
        @Override
        public void onLoadFinish(boolean isDataUpdate) {
            // The isDataUpdate flag is ignored; the list is reread either way.
            loadData();
        }

        @Override
        public void onLoadStart() {
            layLoading.setVisibility(View.VISIBLE);
            Debug.log(new Exception());
        }

        @Override
        public void onErrorNoIntenet() {
            loadData();
            Debug.log(new Exception());
        }

        @Override
        public void onError(String mes) {
            loadData();
            Debug.log(new Exception(), mes);
        }
    };

}
