/*
 * Connects a Dio view to the host screen and its request thread. init_view must run before create,
 * because create looks up the back button, header, caption and Dio view through the stored
 * ups_view; create also hides the right-hand view and the Dio view. initDataLayout sends request
 * 61 and shows the view, while datashow re-sends 61 until Dio.rtdata accepts an answer and
 * forwards each command 70 answer to Dio.qadata.
 */
package com.drarovio.device.dio;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarovio.gdf;
import com.drarovio.ups.R;
import com.drarovio.ups.device_type;
import com.drarovio.ups.ups_thread;
import com.drarovio.ups.ups_view;

public class type_dio extends device_type {
    private ups_thread upsthr;
    private ups_view ups_view;
    private Context context;
    private Dio dio;

    @Override
    public void init_view(com.drarovio.ups.ups_view ups_view){
        this.ups_view = ups_view;
    }

    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Only the back button triggers back_exit; other clicks do nothing.
            if(v.getId() == R.id.air_return) {
                ups_view.back_exit();
            }
        }
    };

    public type_dio(){
        type = "DIO";
        proto = null;
    }

    @Override
    public void create(Context ctx, View rightview, ups_thread upsthread){
        context = ctx;
        upsthr = upsthread;
        View btnv = ups_view.findViewById(R.id.air_return);
        btnv.setVisibility(View.VISIBLE);
        btnv.setOnClickListener(onClickListener);
        rightview.setVisibility(View.GONE);
        View view_top = ups_view.findViewById(R.id.view_top);
        view_top.setBackgroundColor(0xff006e9f);
        TextView caption = (TextView)ups_view.findViewById(R.id.caption);
        caption.setTextColor(0xffffffff);
        caption.setTextSize(20);
        initLayout();
    }

    private void initLayout(){
        dio = (Dio)ups_view.findViewById(R.id.dioview);
        showLayout(0);
    }

    @Override
    public void showLayout(int l){
        if(l == 1){
            dio.setVisibility(View.VISIBLE);
        }
        else {
            dio.setVisibility(View.GONE);
        }
    }

    @Override
    public void initDataLayout(String type, String uuid, int command){
        upsthr.request(61, "{ups_command:RTD;}");
        showLayout(1);
    }

    @Override
    public void timer_stop(){
    }

    @Override
    public void datashow(int command, String data){
        String answer = gdf.get_field(data,"ups_answer");

        switch(command){
            case 61:
                // A missing ups_answer and a "noReady" answer, for which rtdata returns 0, both
                // lead to a fresh RTD request, so polling continues until a configuration arrives.
                if(answer == null){
                    upsthr.request(61, "{ups_command:RTD;}");
                    return;
                }
                else {
                    int ret = dio.rtdata(answer);
                    if(ret == 0){
                        upsthr.request(61, "{ups_command:RTD;}");
                        return;
                    }
                }
                showLayout(1);
                break;
            case 70:
                if(answer == null){
                    break;
                }
                dio.qadata(answer);
                break;
        }
    }
}
