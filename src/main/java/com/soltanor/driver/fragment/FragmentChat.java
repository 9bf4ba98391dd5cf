/*
 * Support screen with two entries: one opens the Helpshift FAQ list and the other opens a
 * conversation. Each onCreateView sets the title and menu icon, detaches the view kept from the
 * previous pass, inflates a fresh view and wires both entries. Both entries share one Metadata
 * built from the activity's chat parameters, and it is attached to each request as custom
 * metadata.
 */
package com.soltanor.driver.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.soltanor.driver.R;
import com.soltanor.driver.activity.ActivityMain;

import java.util.Map;

public class FragmentChat extends Fragment{

    TextView _faq;
    TextView _conversation;

    /**
     * Kept by this instance, so it outlives a single fragment's view.
     */
    private View cachedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityMain activity = (ActivityMain) getActivity();
        getActivity().setTitle(R.string.fragment_support);

        ((ActivityMain)getActivity()).setNavigationIconMenu();

        // A view still attached to its old parent would throw when added to a new container, so it
        // is removed first.
        if (cachedView != null) {
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null){
                parent.removeView(cachedView);
            }
        }

        Map<String, Object> params = activity.getChatParams();

        // Built once per view creation from the activity's chat parameters and an empty second
        // array. Both click handlers capture this same instance.
        final Metadata metadata = new Metadata(params, new String[0]);

        try {
            cachedView = inflater.inflate(R.layout.fragment_chat, container, false);

            _faq = cachedView.findViewById(R.id.faq);
            _faq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new config is built on each click, wrapping the shared metadata.
                    ApiConfig cfg = new ApiConfig.Builder()
                            .setCustomMetadata(metadata)
                            .build();
                    Support.showFAQs(getActivity(), cfg);
                }
            });

            _conversation = cachedView.findViewById(R.id.conversation);
            _conversation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApiConfig cfg = new ApiConfig.Builder()
                            .setCustomMetadata(metadata)
                            .build();
                    Support.showConversation(getActivity(), cfg);
                }
            });
        } catch (InflateException e) {
            /* inflation failed, return the previously cached view */
        }

        return cachedView;
    }
}
