/*
 * Request body that carries comment text and the id of the note it belongs to.
 */
package cn.mirevo.teach.assistant.stuclient.req;

import lombok.Data;

@Data
public class NoteCommentReq {

    /**
     * 评论内容
     */
    private String commentStr;

    /**
     * 笔记id
     */
    private Long noteId;
}
