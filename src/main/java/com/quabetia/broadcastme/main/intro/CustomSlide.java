/*
 * A tutorial page fragment that inflates whatever layout it is given and finishes its host
 * activity when that layout's skip or done control is clicked. newInstance puts the layout id and
 * page number into the arguments bundle, and onCreate reads them back from there, so they are
 * restored if the system recreates the fragment.
 */
package com.quabetia.broadcastme.main.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.quabetia.broadcastme.R;

public class CustomSlide extends Fragment {

    private int layoutResId;
    private int position = 0;

    public static CustomSlide newInstance(int layoutResId, int fragmentPosition) {
        CustomSlide customSlide = new CustomSlide();

        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        args.putInt("fragmentPosition", fragmentPosition);
        customSlide.setArguments(args);

        return customSlide;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys must be present; if either is missing, the layout id and position keep their
        // defaults of 0.
        if (getArguments() != null && getArguments().containsKey("layoutResId") && getArguments().containsKey("fragmentPosition")) {
            layoutResId = getArguments().getInt("layoutResId");
            position = getArguments().getInt("fragmentPosition");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);
        // Binding after inflation lets the click handler below attach to whichever of the two
        // buttons this particular page layout contains.
        ButterKnife.bind(this, view);
        return view;
    }

    public int getPosition() {
        return position;
    }

    @Optional
    @OnClick({R.id.skip_tutorial, R.id.done_tutorial})
    public void skipTutorial() {
        getActivity().finish();
    }
}
