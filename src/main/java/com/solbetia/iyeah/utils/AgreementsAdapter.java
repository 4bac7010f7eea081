/*
 * Shows a list of agreements as rows of a list view, one inflated history row per agreement. Each
 * row shows the agreement's short text and an icon chosen by its toMe flag. Tapping a row passes
 * the agreement's full text to the hosting MainActivity.
 */
package com.solbetia.iyeah.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbetia.iyeah.MainActivity;
import com.solbetia.iyeah.R;
import com.solbetia.iyeah.model.ISexAgreement;

import java.util.List;

public class AgreementsAdapter extends BaseAdapter {

    private Context context;
    private List<ISexAgreement> agreementList;

    public AgreementsAdapter(Context context, List<ISexAgreement> agreementList) {
        this.context = context;
        this.agreementList = agreementList;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list view asks for no items.
        if (agreementList == null)
            return 0;
        return agreementList.size();
    }

    @Override
    public Object getItem(int i) {
        return agreementList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id, so ids follow list order rather than the agreement
        // itself.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A recycled row already holds the inflated layout, so only a null convertView is
        // inflated; every reused row is then fully refilled below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing false lets the parent supply layout params without adding the row to it,
            // which the list view does itself.
            convertView = inflater.inflate(R.layout.history_agreement_layout, viewGroup, false);
        }

        final ISexAgreement agreement = agreementList.get(i);
        LinearLayout agreementRow = (LinearLayout) convertView.findViewById(R.id.row);
        TextView agreementText = (TextView) convertView.findViewById(R.id.agreementText);
        ImageView agreementIcon = (ImageView) convertView.findViewById(R.id.agreementIcon);

        agreementText.setText(agreement.toString());

        if (agreement.toMe)
            agreementIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.email));
        else
            agreementIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.email2));

        // The listener captures this position's agreement, and the cast requires the adapter's
        // context to be a MainActivity, otherwise the tap throws a ClassCastException.
        agreementRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)context).showDetail(agreement.toStringFull());
            }
        });

        return convertView;
    }
}
