/*
 * Builds the list of choices, with DEFAULT first and then the enum languages the catalog offers,
 * and one label per entry. It shows them in a single-choice ListView with the saved choice
 * checked. On a tap it saves the entry at that position and closes. mLanguages links list
 * positions to languages, so its order must match the labels.
 */
package com.selsaria.viewerplus.application.settings.language;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.settings.VPUserPreference;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the language of the contents shown in the catalog: automatic (DEFAULT) or one
 * of the languages the catalog's issues have. A pick is saved in VPUserPreference and ends the
 * screen with RESULT_OK, so the caller can reload the catalog; back ends it with RESULT_CANCELED.
 */
public class VPLanguageSelectionActivity extends Activity {

    private static final Logger log = LoggerFactory.getLogger(VPLanguageSelectionActivity.class);

    private static final String LABEL_AUTOMATIC = "Automatic";

    private final List<VPUserPreference.VPLanguage> mLanguages = new ArrayList<VPUserPreference.VPLanguage>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // DEFAULT always comes first, at position 0, whatever the catalog holds.
        mLanguages.add(VPUserPreference.VPLanguage.DEFAULT);
        List<String> available = getAvailableLanguages();
        for (VPUserPreference.VPLanguage language : VPUserPreference.VPLanguage.values()) {
            // Languages are added in enum order, not catalog order, and matched by exact code. For
            // example, catalog languages ["en", "it"] give the list DEFAULT, IT, EN. With no
            // catalog loaded, every language is offered.
            if (language.getCode() != null && (available == null || available.contains(language.getCode()))) {
                mLanguages.add(language);
            }
        }

        List<String> labels = new ArrayList<String>();
        for (VPUserPreference.VPLanguage language : mLanguages) {
            labels.add(language == VPUserPreference.VPLanguage.DEFAULT ? LABEL_AUTOMATIC : language.getDisplayName());
        }

        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
        // If the saved language is not offered by the current catalog, indexOf gives -1 and no row
        // is checked.
        int selected = mLanguages.indexOf(VPUserPreference.getContentsLanguage(this));
        if (selected >= 0) {
            listView.setItemChecked(selected, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mLanguages directly, since the labels were built from it in
                // the same order.
                VPUserPreference.VPLanguage language = mLanguages.get(position);
                log.debug("contents language selected: " + language);
                VPUserPreference.setContentsLanguage(VPLanguageSelectionActivity.this, language);
                // The result is set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(listView);
    }

    /**
     * @return the codes of the catalog's issue languages, or null when no catalog is loaded
     */
    private List<String> getAvailableLanguages() {
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        // A null list disables the filter above rather than offering no languages.
        return catalog != null ? catalog.getIssueLanguages() : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
