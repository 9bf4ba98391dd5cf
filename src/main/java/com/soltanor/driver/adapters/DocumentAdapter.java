/*
 * Binds a list of documents to a RecyclerView, one row per document. Each row shows the document's
 * name and, when an upload exists, its image loaded through Glide plus a badge that appears only
 * for verified uploads. The list is swapped as a whole by set, which redraws every row.
 */
package com.soltanor.driver.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.soltanor.driver.R;
import com.soltanor.driver.model.Document;
import com.soltanor.driver.model.UploadedDocument;
import com.soltanor.driver.util.GlideAdapter;

import java.util.List;

import xyz.truenight.utils.Utils;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.ViewHolder> {

    private List<Document> data;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up
     * only after another set or notify call.
     */
    public void set(List<Document> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public Document getItemAt(int position) {
        return Utils.get(data, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.document_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reads the list directly, unlike getItemAt, so position must lie within the list.
        holder.bind(data.get(position));
    }

    @Override
    public int getItemCount() {
        return Utils.sizeOf(data);
    }

    /**
     * Looks up the three child views once per inflated row, so bind only has to set their content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView image;
        private final TextView text;
        private final View verified;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageView);
            text = itemView.findViewById(R.id.textView);
            verified = itemView.findViewById(R.id.verified);
        }

        public void bind(Document document) {
            // A document without an upload cancels any pending load and clears the image and badge,
            // so a recycled holder never shows the previous row's picture.
            if (document.getDocument() != null) {
                UploadedDocument doc = document.getDocument();
                // The image is decoded as a bitmap and center-cropped to fill the row's ImageView.
                GlideAdapter.with(itemView.getContext(), rm -> {
                    rm.load(doc.getImage())
                            .asBitmap()
                            .centerCrop()
                            .into(image);
                });
                verified.setVisibility(doc.isVerified() ? View.VISIBLE : View.GONE);
            } else {
                Glide.clear(image);
                image.setImageDrawable(null);
                verified.setVisibility(View.GONE);
            }

            text.setText(document.getName());
        }
    }
}
