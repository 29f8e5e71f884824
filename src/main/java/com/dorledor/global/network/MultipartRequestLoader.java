package com.dorledor.global.network;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.dorledor.global.datas.catwalkLastestImageDatas.LatestImageData;
import com.dorledor.global.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Loads by uploading one file with a description as a multipart POST and parsing the JSON reply.
 * The result is null when the upload or the parse fails. The last non-null result is kept in
 * dataParent, so a restart delivers it again instead of uploading again.
 */
public class MultipartRequestLoader extends AsyncTaskLoader<LatestImageData> {
    private String url;
    private Context context;
    private String accessToken;
    private String description;
    File file;
    String result;
    LatestImageData parsedData;
    LatestImageData dataParent;
    private DefaultHttpClient mHttpClient;

    public MultipartRequestLoader(Context context, String url, String accessToken, String description, File file) {
        super(context);

        this.url = url;
        this.context = context;
        this.accessToken = accessToken;
        this.description = description;
        this.file = file;
        // The client is built once per loader and always speaks HTTP/1.1.
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        mHttpClient = new DefaultHttpClient(params);
    }

    @Override
    public LatestImageData loadInBackground() {
        // Cleared first so a failed attempt returns null, never an earlier attempt's data.
        parsedData = null;
        try {
            result = uploadUserPhoto(file);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = null;
        }
        // A null body means the request threw somewhere, so the loader delivers null without
        // parsing.
        if (result != null) {
            parsedData = parseImageDataFromJson(result);
        }
        return parsedData;
    }

    /**
     * We use Gson to create LatestImageData object.
     *
     * @param myJson - response from the upload request
     * @return latestImageData, or null if parsing fails
     */
    public LatestImageData parseImageDataFromJson(String myJson) {
        LatestImageData obj = null;
        try {
            Gson gson = new Gson();
            // Malformed JSON throws and is caught below, giving null. An empty body also yields
            // null from Gson.
            obj = gson.fromJson(myJson, LatestImageData.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Use MultipartEntity to post both the user information and the user photo
     *
     * @param image - user Photo
     * @return the response body, or null if the request fails
     * @throws UnsupportedEncodingException
     */
    public String uploadUserPhoto(File image) throws UnsupportedEncodingException {
        String responseString = null;
        try {
            HttpPost httppost = new HttpPost(url);

            // The part names "description" and "picture" are the form field names sent to url.
            MultipartEntity multipartEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntity.addPart("description", new StringBody(
                    description, Charset.forName("utf-8")));

            FileBody body = new FileBody(image);
            multipartEntity.addPart("picture", body);

            httppost.setEntity(multipartEntity);

            // HttpHeaders
            httppost.setHeader("Access-Token", accessToken);
            httppost.setHeader("Version-Code", Utils.getVersionCode(context));

            try {
                // Any network or read failure is only logged, so responseString stays null.
                HttpResponse response = mHttpClient.execute(httppost);
                HttpEntity r_entity = response.getEntity();
                responseString = EntityUtils.toString(r_entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        return responseString;
    }

    /**
     * Called when there is new data to deliver to the client. The super class
     * will take care of delivering it; the implementation here just adds a
     * little more logic.
     */
    @Override
    public void deliverResult(LatestImageData listOfData) {

        if (listOfData != null) {

            // The Loader has been reset; release the data.
            if (isReset()) {
                if (listOfData != null) {
                    onReleaseResources(listOfData);
                }
            }

            // Cached so onStartLoading can deliver it again without a new upload.
            dataParent = listOfData;

            if (isStarted()) {
                // If the Loader is in a started state, deliver the results to the
                // client. The superclass method does this for us.
                super.deliverResult(listOfData);
            }

            // Release the resources of the delivered data.
            if (listOfData != null) {
                onReleaseResources(listOfData);
            }
        } else if (isStarted()) {
            // A null result is passed on only while started and is never cached. That keeps
            // dataParent null, so the next start uploads again.
            super.deliverResult(null);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (dataParent != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(dataParent);
        }

        // The upload runs on the first start, after any null result, and after a content change.
        // Otherwise the cached data is enough.
        if (takeContentChanged() || dataParent == null) {
            // When the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause the next call to takeContentChanged()
            // to return true. If this is ever the case (or if the current data is
            // null), we force a new load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(LatestImageData data) {
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data'
        // if needed.
        onReleaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Stops any running load before dropping the cache, so a later start begins a fresh
        // upload.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'dataParent'
        // if needed.
        if (dataParent != null) {
            onReleaseResources(dataParent);
            dataParent = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(LatestImageData data) {
        // Nothing to release for this data type.
    }
}
