/*
 * Shows an intro screen for account locking whose update button forwards to one of two follow-up
 * screens. The fragment's arguments are stored in onCreateView. On update they are passed
 * unchanged to AdvSecurityNativeFragment for a non-foreigner, or to LockAccountForeignerFragment
 * for a foreigner. The swap is added to the back stack, so going back returns here, while this
 * screen's back button finishes the activity.
 */
package com.valraren.gamesdk.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.helper.GoogleAnalyticHelper;
import com.valraren.gamesdk.widgets.ScoinButton;

public class AdvSecurityFragment extends BaseFragment implements View.OnClickListener{

    private ImageButton btnBack;
    private ImageButton btnClose;

    private ScoinButton btnUpdate;

    private Bundle arguments;
    private boolean isForeigner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adv_security , container, false);

        btnUpdate = (ScoinButton) rootView.findViewById(R.id.btn_update);
        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        btnClose.setVisibility(View.INVISIBLE);
        btnUpdate.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        readArguments();

        return rootView;
    }

    @Override
    protected void trackScreen() {
        GoogleAnalyticHelper.trackScreen("LOCK_ACCOUNT_NATIVE");
    }

    /**
     * Nothing to prepare: this screen has no input fields to validate.
     */
    @Override
    protected void setupScreen() {

    }

    private void readArguments() {
        if (getArguments()!=null) {
            arguments = getArguments();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_update) {
            // Both keys must be present, otherwise the tap does nothing. The user entry is not
            // read here, but LockAccountForeignerFragment reads it from the same bundle.
            if(arguments != null && arguments.containsKey("is_foreigner") && arguments.containsKey("com.valraren.gamesdk.user")){
                isForeigner = arguments.getBoolean("is_foreigner");
                if(!isForeigner){
                    Fragment fragment = new AdvSecurityNativeFragment();
                    FragmentTransaction transaction =  getFragmentManager().beginTransaction();
                    // The same Bundle instance goes to the next fragment, so it sees is_foreigner
                    // and the user entry exactly as this screen got them.
                    fragment.setArguments(arguments);
                    transaction.replace(R.id.container, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                }else{
                    Fragment fragment = new LockAccountForeignerFragment();
                    FragmentTransaction transaction =  getFragmentManager().beginTransaction();
                    fragment.setArguments(arguments);
                    transaction.replace(R.id.container, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        } else if (viewId == R.id.btn_close) {
            getActivity().finish();
        } else if (viewId == R.id.btn_back) {
            getActivity().finish();
        }
    }

}
