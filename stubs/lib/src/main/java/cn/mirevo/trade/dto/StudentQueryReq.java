/*
 * Stand-in for the trade system's DTO StudentQueryReq (search of the students of a class).
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;

import lombok.Data;

@Data
public class StudentQueryReq implements Serializable {
    private Long bizId;
    private Long classId;
    /** part of the student name or mobile */
    private String query;
    private PageDto pageDto;
}
