package com.calmevel.morespace.ui.fragment.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.hub.R;

/**
 * Loading cover put over the topic content in R.id.placeholader while the topic loads. The host
 * removes it once the topic body has been rendered (WebPageEvent) or the topic was not found.
 */
public class PlaceholderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_loading, container, false);
    }
}
