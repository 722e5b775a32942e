/*
 * Request filters for a paged note-class query, built by Lombok as a plain data holder.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class StuNoteClassReq {

    private PageDto pageDto;

    private String noteDate;

    private String classCode;

    /**
     * Primitive int, so a new instance holds 0 here, never null.
     */
    private int status;
}
