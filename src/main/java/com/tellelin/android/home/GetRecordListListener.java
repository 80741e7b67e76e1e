package com.tellelin.android.home;

import com.tellelin.android.data.RecordTO;

import java.util.List;

/**
 * Receives the records list
 */
public interface GetRecordListListener {

    /**
     * @param records the records
     */
    void handleRecordsList(List<RecordTO> records);

    /**
     * @param messageResId the string resource of the error message
     */
    void handleRecordsListError(int messageResId);
}
