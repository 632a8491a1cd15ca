/*
 * Hosts a SlidingTabsBasicFragment that shows the class chosen in SingleAppActivity, read from its
 * static chosedClass field. When the activity is recreated, the fragment restored during
 * super.onCreate reaches onAttachFragment first. onCreate therefore reuses that instance, loads
 * the class into it and places it in the content container.
 */
package com.obdenex.dexdump;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ClassInfoActivity extends FragmentActivity {

    private SlidingTabsBasicFragment fragment = null;

    @Override
    public void onAttachFragment(Fragment fragment) {
        if(fragment instanceof SlidingTabsBasicFragment) {
            this.fragment = (SlidingTabsBasicFragment) fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classinfo);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(fragment == null) {
            fragment = new SlidingTabsBasicFragment();
        }
        fragment.loadClass(SingleAppActivity.chosedClass);
        transaction.replace(R.id.content_fragment, fragment);
        transaction.commit();
    }
}
