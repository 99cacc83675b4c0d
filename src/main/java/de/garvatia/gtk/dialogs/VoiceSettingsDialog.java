/*
 * Lists the settings stored for one item and lets the user delete them by swiping. onCreateDialog
 * reads a uniqueName argument, checks the PreferenceStore for the keys uniqueName_modelType and
 * uniqueName_autoPlayVideo, and puts those present into a map shown by the inner SettingsAdapter.
 * Swiping a row removes the entry from both the map and the store; when no entries remain,
 * showMessage swaps the list for a text view. The submit button only dismisses the dialog.
 */
package de.garvatia.gtk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.fonts.PorscheNextTextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class VoiceSettingsDialog extends DialogFragment {
    private RecyclerView settingsList;
    private PorscheNextTextView errorView;
    private PorscheNextTextView submitButton;
    /**
     * Prefix of both preference keys; for uniqueName "abc" the keys are "abc_modelType" and
     * "abc_autoPlayVideo".
     */
    private String uniqueName;

    /**
     * Returns the localized yes or no string, falling back to the literals "yes" and "no" if the
     * resource lookup throws.
     */
    private String getYesNoText(boolean value) {
        try {
            if (value) {
                return getResources().getString(R.string.yes);
            } else {
                return getResources().getString(R.string.no);
            }
        } catch (Throwable e) {
            if (value) {
                return "yes";
            } else {
                return "no";
            }
        }
    }

    /**
     * Hides the list and shows the text in the error view; nothing in this class makes the list
     * visible again.
     */
    private void showMessage(String text) {
        try {
            this.settingsList.setVisibility(View.GONE);
            this.errorView.setVisibility(View.VISIBLE);
            this.errorView.setText(text);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedState) {
        AlertDialog.Builder builder = null;
        try {
            builder = new AlertDialog.Builder(getActivity());
            View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_voice_assistant_settings, null);
            this.settingsList = (RecyclerView) dialogContent.findViewById(R.id.settingsList);
            this.errorView = (PorscheNextTextView) dialogContent.findViewById(R.id.error);
            this.submitButton = (PorscheNextTextView) dialogContent.findViewById(R.id.submit);
            this.submitButton.setOnClickListener(new DismissClickListener(this));

            // Without a uniqueName no keys can be built, so only the error message is shown.
            this.uniqueName = getArguments().getString("uniqueName");
            if (this.uniqueName != null) {
                try {
                    HashMap<String, String> preferences = new HashMap<>();
                    // Only keys that are actually stored become rows, so the list holds zero, one
                    // or two entries.
                    if (PreferenceStore.getInstance().containsKey(uniqueName + "_modelType")) {
                        preferences.put(
                                this.uniqueName + "_modelType",
                                PreferenceStore.getInstance().getString(this.uniqueName + "_modelType", getResources().getString(android.R.string.untitled))
                        );
                    }

                    // The stored boolean is shown as a localized yes or no rather than its raw
                    // value.
                    if (PreferenceStore.getInstance().containsKey(uniqueName + "_autoPlayVideo")) {
                        preferences.put(
                                this.uniqueName + "_autoPlayVideo",
                                getYesNoText(PreferenceStore.getInstance().getBoolean(this.uniqueName + "_autoPlayVideo", false))
                        );
                    }

                    // An empty map still gets an adapter below, but the list is hidden, so the
                    // empty-settings message is what the user sees.
                    if (preferences.size() <= 0) {
                        showMessage(getString(R.string.vaSettingsEmpty));
                    }

                    // The adapter keeps this same map and removes entries from it directly on
                    // swipe.
                    final SettingsAdapter adapter = new SettingsAdapter(preferences);
                    this.settingsList.setAdapter(adapter);
                    this.settingsList.setLayoutManager(new LinearLayoutManager(getActivity()));

                    // swiping an entry to the side removes the stored setting
                    ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                        // Up and down are registered as drag directions, but returning false here
                        // refuses every move, so rows cannot be reordered.
                        @Override
                        public final boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
                            return false;
                        }

                        @Override
                        public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                            try {
                                // getAdapterPosition gives the row's current index, which
                                // removeOnSwipe maps back to a preference key.
                                adapter.removeOnSwipe(viewHolder.getAdapterPosition());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
                    itemTouchHelper.attachToRecyclerView(this.settingsList);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                showMessage(getString(R.string.psa_settings_error));
            }

            builder.setView(dialogContent);
            return builder.create();
        } catch (Throwable e) {
            e.printStackTrace();
            if (builder != null) {
                try {
                    return builder.create();
                } catch (Throwable t) {
                    t.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Rows follow the HashMap's key iteration order; each method copies the keys into a list and
     * indexes it by position, so binding and removal see the same order for the same map contents.
     */
    final class SettingsAdapter extends RecyclerView.Adapter {
        HashMap<String, String> settings;

        public SettingsAdapter(final HashMap<String, String> settings) {
            this.settings = settings;
        }

        void removeOnSwipe(int position) {
            try {
                // Keys are copied before removal so the list can be indexed again after the map
                // shrinks; with two keys and position 1, the second key is removed from the map
                // and then from the PreferenceStore.
                ArrayList<String> keys = new ArrayList<>(settings.keySet());
                this.settings.remove(keys.get(position));
                // Tells the RecyclerView that exactly one row at this position is gone, so only
                // that row is animated away instead of rebinding all rows.
                notifyItemRangeRemoved(position, 1);
                PreferenceStore.getInstance().removeKey(keys.get(position));
                // Removing the last row swaps the list for the empty-settings message.
                if (settings.size() <= 0) {
                    showMessage(getString(R.string.vaSettingsEmpty));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @NonNull
        private de.garvatia.gtk.dialogs.VoiceSettingsDialog.SettingsAdapter.SettingsViewHolder createViewHolder(@NonNull final ViewGroup parent) {
            try {
                View listItem = getActivity().getLayoutInflater().inflate(R.layout.simple_list_item, parent, false);
                return new de.garvatia.gtk.dialogs.VoiceSettingsDialog.SettingsAdapter.SettingsViewHolder(listItem);
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    TextView textView = new TextView(getActivity());
                    return new de.garvatia.gtk.dialogs.VoiceSettingsDialog.SettingsAdapter.SettingsViewHolder(textView);
                } catch (Throwable t) {
                    t.printStackTrace();
                    return null;
                }
            }
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return createViewHolder(parent);
        }

        /**
         * Maps a full preference key to its display label by case-insensitive comparison with the
         * two known keys; any other key gets the platform's untitled string, and an exception
         * gives an empty label.
         */
        private String getOptionLabel(String option) {
            try {
                if (option.equalsIgnoreCase(VoiceSettingsDialog.this.uniqueName + "_autoPlayVideo")) {
                    return getResources().getString(R.string.vaSettingsAutoPlayVideo);
                } else if (option.equalsIgnoreCase(VoiceSettingsDialog.this.uniqueName + "_modelType")) {
                    return getResources().getString(R.string.vaSettingsModelType);
                } else {
                    return getResources().getString(android.R.string.untitled);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            SettingsAdapter.SettingsViewHolder viewHolder = (SettingsAdapter.SettingsViewHolder) holder;
            try {
                ArrayList<String> keys = new ArrayList<>(this.settings.keySet());
                // The label gets a trailing colon, so the autoPlayVideo row reads its label, a
                // colon, then yes or no.
                viewHolder.optionView.setText(this.getOptionLabel(keys.get(position)) + ":");
                viewHolder.valueView.setText(this.settings.get(keys.get(position)));
                // Hides the divider under the last row only.
                if (position == (this.settings.size() - 1)) {
                    viewHolder.dividerView.setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public final int getItemCount() {
            // A null map counts as empty, giving zero rows.
            if (this.settings != null) {
                return this.settings.size();
            } else {
                return 0;
            }
        }

        /**
         * Holds the option, value and divider views looked up in the row layout; a lookup that
         * throws is logged and leaves the remaining fields null.
         */
        final class SettingsViewHolder extends RecyclerView.ViewHolder {
            PorscheNextTextView optionView;
            PorscheNextTextView valueView;
            View dividerView;

            public SettingsViewHolder(final View itemView) {
                super(itemView);

                try {
                    this.optionView = (PorscheNextTextView) itemView.findViewById(R.id.option);
                    this.valueView = (PorscheNextTextView) itemView.findViewById(R.id.value);
                    this.dividerView = itemView.findViewById(R.id.divider);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
