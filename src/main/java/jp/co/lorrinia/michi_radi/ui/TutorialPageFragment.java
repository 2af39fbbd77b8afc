/*
 * Shows one tutorial image. newInstance packs the page number and image resource id into the
 * fragment's arguments, and onViewCreated reads the id back and sets it on the layout's ImageView.
 */
package jp.co.lorrinia.michi_radi.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.co.lorrinia.michi_radi.R;

public class TutorialPageFragment extends Fragment {
    public final static String TAG = "TutorialPageFragment";
    private final static String ARG_PAGE_NUMBER = "ARG_PAGE_NUMBER";
    private final static String  ARG_TUTORIAL_IMAGE_RESOURCE_ID = "ARG_TUTORIAL_IMAGE_ARRAY_RESOURCE_ID";
    private int tutorialImageResourceId;
    /**
     * Values travel through the arguments Bundle rather than fields, so the framework restores
     * them when it recreates the fragment.
     */
    public static TutorialPageFragment newInstance(int pageNumber, int tutorialImageResourceId) {
        TutorialPageFragment fragment = new TutorialPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUMBER, pageNumber);
        args.putInt(ARG_TUTORIAL_IMAGE_RESOURCE_ID, tutorialImageResourceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            // Without arguments the field keeps its default of 0, and that is the value
            // setImageResource receives.
            tutorialImageResourceId = getArguments().getInt(ARG_TUTORIAL_IMAGE_RESOURCE_ID);
        }

        ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setImageResource(tutorialImageResourceId);
    }
}
