/*
 * A new list of countries is built each time the dialog is made, from LoginController, and the
 * inner adapter binds one row per country. Each row's holder listens to its own taps and passes
 * its adapter position to select, which records the position as the selected country index in
 * LoginController and closes the dialog. The chosen country is read back from LoginController, not
 * from the dialog.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.betterplace.R;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.model.Country;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists LoginController's countries with flag, name and calling code. A tap selects the country
 * in LoginController and closes the list; the caller reads the selection when it is dismissed.
 */
public class CountryPickerDialog extends Dialog {

    /**
     * Read from LoginController when the dialog is made; positions in the adapter are indexes into
     * this list, so the index passed to select matches it.
     */
    private final ArrayList<Country> countries = LoginController.getInstance().getCountries();

    public CountryPickerDialog(Context context) {
        super(context);
        // Android takes window features only before the content is set, so this must precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_country_picker);
        RecyclerView list = findViewById(R.id.rvCountries);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new CountryAdapter());
    }

    /**
     * The index is the tapped row's adapter position, that is, its place in countries.
     */
    private void select(int index) {
        LoginController.getInstance().setSelectedCountryIndex(index);
        dismiss();
    }

    private class CountryAdapter extends RecyclerView.Adapter<CountryHolder> {

        @Override
        public CountryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CountryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country, parent, false));
        }

        @Override
        public void onBindViewHolder(CountryHolder holder, int position) {
            Country country = countries.get(position);
            holder.flag.setImageResource(country.getFlagResId());
            // A Locale with an empty language and the ISO code as its country gives that country's
            // name in the device's default language.
            holder.name.setText(new Locale("", country.getISOCode()).getDisplayCountry());
            holder.callingCode.setText(country.getCallingCode());
        }

        @Override
        public int getItemCount() {
            return countries.size();
        }
    }

    private class CountryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView flag;
        final TextView name;
        final TextView callingCode;

        CountryHolder(View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.ivCountryFlag);
            name = itemView.findViewById(R.id.tvCountryName);
            callingCode = itemView.findViewById(R.id.tvCountryCode);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION while a row is being removed or laid out again; the tap
            // is ignored then, so -1 never reaches select.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) select(getAdapterPosition());
        }
    }
}
