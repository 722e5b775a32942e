package cn.mirevo.teach.assistant.stuclient.req;

import java.util.Date;

import lombok.Data;

/**
 * Learning report over a time range; either bound may be null, meaning unbounded on that side.
 */
@Data
public class LearningReportReq {

    /**
     * 开始时间
     */
    private Date startDate;

    /**
     * 结束时间
     */
    private Date endDate;
}
