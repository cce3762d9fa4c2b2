/*
 * Inflates the drawer layout and gives the copy, mail and logout buttons one shared listener that
 * passes the tapped view's id to the host activity.
 */
package free.uae.kplpronet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import free.uae.kplpronet.vpn.R;

/** The navigation drawer: each button reports its id to the DrawerListener activity. */
public class DrawerFragment extends Fragment
{
    public interface DrawerListener
    {
        void onDrawerListener(int id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);
        // The host activity must implement DrawerListener, or the cast throws ClassCastException
        // on the first tap; requireActivity throws IllegalStateException if the fragment is
        // detached.
        View.OnClickListener report = v -> ((DrawerListener) requireActivity()).onDrawerListener(v.getId());
        for (int id : new int[]{R.id.btn_copy, R.id.btn_mail, R.id.btn_logout})
            view.findViewById(id).setOnClickListener(report);
        return view;
    }
}
