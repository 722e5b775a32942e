/*
 * Holds a list of nums for a batch lookup; no validation here.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import java.util.List;

import lombok.Data;

@Data
public class ExamListByNumsReq {

    private List<String> nums;
}
