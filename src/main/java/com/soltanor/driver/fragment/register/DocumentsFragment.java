/*
 * Lists the driver's documents and uploads an image for each. Tapping a row previews its existing
 * image with a change option, or starts image picking at once when the row has none. selectImage
 * records the row in currentDocument. onActivityResult uploads the picked image for that row,
 * shows progress in the title and reloads the list when the upload finishes. The next button
 * clears the back stack and shows RegisterFragment at step 4.
 */
package com.soltanor.driver.fragment.register;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.soltanor.driver.App;
import com.soltanor.driver.R;
import com.soltanor.driver.activity.ToolbarActivity;
import com.soltanor.driver.adapters.DocumentAdapter;
import com.soltanor.driver.api.Api;
import com.soltanor.driver.dialog.NoConnectionDialog;
import com.soltanor.driver.model.Document;
import com.soltanor.driver.util.Alert;
import com.soltanor.driver.util.GlideAdapter;
import com.soltanor.driver.util.ImagePickHelper;
import com.soltanor.driver.util.RecyclerViewBinding;
import com.soltanor.driver.util.RxUtils;

import rx.Subscription;

import xyz.truenight.utils.PermissionRequest;

public class DocumentsFragment extends Fragment {

    public static DocumentsFragment newInstance() {
        return new DocumentsFragment();
    }

    private DocumentAdapter adapter;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_documents, container, false);
        getActivity().setTitle(R.string.documents);
        ((ToolbarActivity) getActivity()).setNavigationIconBack();

        Button registerBtn = rootView.findViewById(R.id.next);
        RecyclerView recycler = rootView.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(adapter = new DocumentAdapter());
        // A null item for the tapped position is ignored.
        RecyclerViewBinding.bindOnItemClick(recycler, (parent, itemView, position) -> {
            Document doc = adapter.getItemAt(position);
            if (doc != null) {
                if (doc.getDocument() != null) {
                    // Inflated with no parent because the view becomes the dialog's content.
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.document_preview, null);
                    ImageView imageView = view.findViewById(R.id.imageView);
                    GlideAdapter.with(getActivity(), manager -> {
                        manager.load(doc.getDocument().getImage())
                                .asBitmap().into(imageView);
                    });
                    new AlertDialog.Builder(getActivity())
                            .setView(view)
                            .setPositiveButton(R.string.change, (dialog, which) -> {
                                selectImage(doc);
                            })
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> { })
                            .show();
                } else {
                    selectImage(doc);
                }
            }
        });

        registerBtn.setOnClickListener(v -> {
            // Clear the whole back stack
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, RegisterFragment.newInstance(4))
                    .addToBackStack(CarInfoFragment.class.getCanonicalName())
                    .commit();
        });
        loadData();
        return rootView;
    }

    /**
     * currentDocument must be set before the picker opens, because the picked image arrives later
     * in onActivityResult and is uploaded for this row.
     */
    private void selectImage(Document doc) {
        currentDocument = doc;
        ImagePickHelper.getImage(this);
    }

    private Subscription subscription;
    private Subscription sub;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RxUtils.unsubscribe(subscription);
        RxUtils.unsubscribe(sub);
    }

    private void loadData() {
        // adapter::set receives the loaded documents; on failure a no-connection dialog offers a
        // retry that calls loadData again.
        subscription = Api.rido.documents().subscribe(adapter::set, RxUtils.safe(error -> {
            NoConnectionDialog.newInstance()
                    .setOnApplyListener(view -> loadData())
                    .show(getFragmentManager());
        }));
    }

    /**
     * The row whose image is being picked; it is not cleared after an upload, and each selectImage
     * call overwrites it.
     */
    private Document currentDocument;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = ImagePickHelper.handle(requestCode, resultCode, data);
        // Nothing is uploaded when no row was chosen or no uri came back.
        if (currentDocument != null && uri != null) {
            // Each progress callback shows the percent in the title. doOnTerminate puts back the
            // documents title after success or error, and success reloads the list so the row
            // reflects the new image.
            sub = Api.rido.uploadDocument(currentDocument.getId(), uri,
                    (bytesWritten, totalBytes, percent) -> setTitle(App.getInstance().getString(R.string.progress, percent) + " %)"))
                    .doOnTerminate(() -> setTitle(R.string.documents))
                    .subscribe(link -> {
                        loadData();
                    }, error -> Alert.toast(getActivity(), error));
        }
    }

    /**
     * Both setTitle overloads skip the call when the fragment has no activity, since upload
     * callbacks can arrive after it is detached.
     */
    private void setTitle(int string) {
        FragmentActivity a = getActivity();
        if (a != null) {
            a.setTitle(string);
        }
    }

    private void setTitle(String string) {
        FragmentActivity a = getActivity();
        if (a != null) {
            a.setTitle(string);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are passed on to PermissionRequest, which handles the requests it
        // made.
        PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
