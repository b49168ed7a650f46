// Stand-in of the platform class kd.bos.service.IFormDesignService, for this project's callers.
package kd.bos.service;

import java.util.Map;

public interface IFormDesignService {

    /** Runs after a print template form was created; result holds success and formid. */
    void afterCreateTpl(Map<String, Object> result);
}
