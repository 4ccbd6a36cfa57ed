package com.calmevel.morespace.controller;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.calmevel.morespace.ui.function.publishtopic.PublishBoardContentActivity;

/**
 * Base of fragments that play the slide animations when they start an activity, like
 * TransitionBaseActivity: PublishBoardContentActivity slides in from the bottom, every other
 * intent slides in from the right with a fade-out.
 */
public abstract class TransitionBaseFragment extends Fragment {

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (intent.getComponent() != null
                && PublishBoardContentActivity.class.getName().equals(intent.getComponent().getClassName())) {
            getActivity().overridePendingTransition(com.calmevel.morespace.hub.R.anim.start_slide_in_bottom, 0);
        } else {
            getActivity().overridePendingTransition(com.calmevel.morespace.hub.R.anim.start_slide_in_right, android.R.anim.fade_out);
        }
    }
}
