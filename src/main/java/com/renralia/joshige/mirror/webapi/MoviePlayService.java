/*
 * Plays the movie at the "path" parameter through a new PlayMovieManager and answers with that
 * path echoed back. Parameters are read leniently in the constructor, so an empty path is the one
 * error that run reports itself, as PARAM_ERROR. On success, onCompletedPlayMovie adds one JSON
 * array holding the path before completing.
 */
package com.renralia.joshige.mirror.webapi;

import com.renralia.joshige.mirror.App;
import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;
import com.renralia.joshige.mirror.movie.PlayMovieManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MoviePlayService extends BaseService {
    private String path;
    boolean visibleController;

    public MoviePlayService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        path = "";
        visibleController = true;
        setMovieSettings(dto);
    }

    @Override
    public void run() {
        final PlayMovieManager playMovieManager = new PlayMovieManager(App.getActivity().getApplicationContext(), false);
        if( !StringUtils.isEmpty(path) ) {
            playMovieManager.playMovieWithLoadingDialog(path, visibleController);
            onCompletedPlayMovie();
        } else {
            onError(WebApiStatus.PARAM_ERROR);
        }
    }

    private void setMovieSettings(WebDTO dto) {
        try{
            path = dto.getParams().has("path") ? dto.getParams().getString("path") : "";
            // The controller stays visible unless "visible_controller" is present and not 1; for
            // example, 0 hides it. A value that is not an integer throws, and the catch then
            // clears the path as well, so run answers PARAM_ERROR.
            visibleController = (!dto.getParams().has("visible_controller") || dto.getParams().getInt("visible_controller") == 1);
        }catch (Exception e) {
            path = "";
            visibleController = true;
        }

    }

    private void onCompletedPlayMovie() {
        HashMap<String, Object> outParam = new HashMap<String, Object>() {{
            put("path", path);
        }};
        addParams(paramToJsonArray(outParam));
        onCompleted();
    }

    /**
     * For the single-entry map this produces [{"path": ...}]. On a JSON error it logs the error
     * and returns an empty array.
     */
    private JSONArray paramToJsonArray(HashMap<String, Object> params) {
        try {
            final JSONArray jsonArray = new JSONArray();
            final JSONObject jsonObject = new JSONObject();
            for(Map.Entry<String, Object> entry: params.entrySet()) {
                jsonObject.put("path", this.path);
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            jsonArray.put(jsonObject);

            return jsonArray;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new JSONArray();
    }
}
