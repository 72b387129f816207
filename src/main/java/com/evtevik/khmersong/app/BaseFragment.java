/*
 * Empty support-library fragment base, annotated for AndroidAnnotations code generation.
 */
package com.evtevik.khmersong.app;

import android.support.v4.app.Fragment;

import org.androidannotations.annotations.EFragment;

@EFragment
public class BaseFragment extends Fragment {

}
