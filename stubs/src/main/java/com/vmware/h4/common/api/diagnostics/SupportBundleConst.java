// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.h4.common.api.diagnostics;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;

public class SupportBundleConst {
    public static final TypeReference<ApiTask<SupportBundleInfo>> TASK_OF_SUPPORT_BUNDLE =
            new TypeReference<ApiTask<SupportBundleInfo>>() {};

    public static final TypeReference<List<SupportBundleInfo>> LIST_OF_SUPPORT_BUNDLE =
            new TypeReference<List<SupportBundleInfo>>() {};
}
