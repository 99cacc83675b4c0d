/*
 * Shows an image, read from a file path passed in the fragment arguments, inside an AlertDialog
 * with close and expand buttons. onCreateDialog inflates the layout, decodes the file into the
 * image view, wires the close button to dismiss and the expand button to hand the same file to an
 * external viewer. The caller may set clickListener before the dialog is created; it is attached
 * to openLayout only during creation, so setting it later has no effect.
 */
package de.garvatia.gtk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.porsche.cn.goodtoknow.R;

import java.io.File;

public final class ImageViewerDialog extends DialogFragment {
    /**
     * Public so callers can reach the layout; it gets clickListener during onCreateDialog only if
     * both are non-null.
     */
    public LinearLayout openLayout;

    public View.OnClickListener clickListener;

    private ImageView imageView;
    private ImageView closeButton;
    private ImageView expandButton;

    @Override
    public final Dialog onCreateDialog(Bundle savedState) {
        AlertDialog.Builder builder = null;
        try {
            builder = new AlertDialog.Builder(getActivity());
            View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_voice_assistant_image_viewer, null);
            try {
                this.imageView = (ImageView) dialogContent.findViewById(R.id.imageViewer);
                this.closeButton = (ImageView) dialogContent.findViewById(R.id.close);
                this.expandButton = (ImageView) dialogContent.findViewById(R.id.expand);
                this.openLayout = (LinearLayout) dialogContent.findViewById(R.id.openLayout);

                // The caller must supply the image's file path under this key; the expand button
                // reuses the same path.
                final String path = getArguments().getString("image.bundle.key");
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                this.imageView.setImageBitmap(bitmap);
                this.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        try {
                            dismiss();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });

                this.expandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        try {
                            // Turns the file into a content URI under the authority package name
                            // plus ".provider" so another app can open it; the read-permission
                            // flag lets the chosen viewer read it.
                            Uri imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(path));
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(imageUri, "image/*");
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (this.openLayout != null && this.clickListener != null) {
                    this.openLayout.setOnClickListener(clickListener);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            builder.setView(dialogContent);
            AlertDialog result = builder.create();
            // Dims the activity behind the dialog to 0.3 on the 0 to 1 scale.
            result.getWindow().setDimAmount(0.3f);
            return result;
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
}
