/*
 * Fragment with no behaviour of its own.
 */
package com.obtania.forummaoyt.ui.fragment;

import androidx.fragment.app.Fragment;

public class FragmentMaoytOnLineMarketing extends Fragment {
}
