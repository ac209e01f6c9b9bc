/*
 * Runs one HTTP GET off the UI thread and hands the response body to the rest of the app as a
 * broadcast. onPreExecute checks on the UI thread whether an active network is connected and
 * stores the answer in a flag. doInBackground, which runs after it, reads that flag before
 * fetching the first URL passed to execute. A non-null body is broadcast under the action given to
 * the constructor, with the extra "result", unless the task was cancelled.
 */
package talvevik;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetTool extends AsyncTask<String, Void,String> {
    private Context context;
    private String action;
    /**
     * Set only in onPreExecute. It stays false when there is no active network, so doInBackground
     * then skips the request and returns null.
     */
    private boolean isNetworkConnected;
    public HttpGetTool(Context context,String action) {
        this.context = context;
        this.action = action;
        isNetworkConnected = false;
    }


    @Override

    protected void onPreExecute() {
        super.onPreExecute();
        // 因為是用來判斷網路狀態, 所以這邊就必須要取得系統管理的服務, 那就必須要透過 Context 來取得
        ConnectivityManager connectivityManager =
                // 因為要取得網路資訊, 所以這邊使用 connectivity 的服務
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 取得網路的資訊
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // 檢查網路
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            isNetworkConnected = true;
        }
    }


    @Override
    protected String doInBackground(String... params) {
        String result = null;
        // 判斷網路狀態
        if (isNetworkConnected && params != null && params.length != 0) {
            // 宣告 Object 與代入物件
            AbstractHttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(params[0]);
            // 指定 GET 請求的 Content-Type 標頭
            httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded");
            // 實作 ResponseHandler 物件, 這邊只有回傳得到原始資料
            BasicResponseHandler responseHandler= new BasicResponseHandler();
            // BasicResponseHandler throws for status codes of 300 and above, so redirects and
            // errors end here like network failures, leaving result null so nothing is broadcast.
            try {
                // 這邊只是簡單的取得回傳資料
                result = client.execute(httpGet, responseHandler);
            } catch (Exception e) {
                System.out.println("error");
            }
            // 把連線關閉
            client.getConnectionManager().shutdown();
        }
        // The cancel check comes after the request, so a cancelled task still makes the request
        // but sends no broadcast.
        if (!isCancelled() && result!=null) {
            Intent intent = new Intent(this.action);
            intent.putExtra("result",result);
            context.sendBroadcast(intent);
        }
        if(result!=null)
        {
            System.out.println(result);
        }
        // This value is passed on to onPostExecute, which does nothing with it, so receivers of
        // the broadcast are the only consumers.
        return result;
    }

    //讀取結束後回來這裡
    @Override
    protected void onPostExecute(String result) {
    }
}
