package cn.mirevo.teach.assistant.stuclient.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

/**
 * 删除学习笔记
 */
@Data
public class StuNoteDelReq {

    /**
     * 笔记id
     */
    private Long id;

    /**
     * Throws IllegalArgumentException when the note id is null.
     */
    public void validate() {
        // Only presence is checked; an id that matches no note still passes.
        Preconditions.checkArgument(Objects.nonNull(id), "id不能为空");
    }
}
