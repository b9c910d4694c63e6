// Stand-in for the outside client library that 002_client is built against, which no registry
// serves: written for this project from its callers in 002_client, with only what they use.
package com.vmware.h4.common.api.backup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;

public class BackupConst {
    public static final TypeReference<ApiTask<BackupInfo>> TASK_OF_BACKUP =
            new TypeReference<ApiTask<BackupInfo>>() {};

    public static final TypeReference<List<BackupInfo>> LIST_OF_BACKUP =
            new TypeReference<List<BackupInfo>>() {};
}
