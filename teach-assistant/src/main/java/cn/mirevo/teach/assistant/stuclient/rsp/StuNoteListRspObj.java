package cn.mirevo.teach.assistant.stuclient.rsp;

import cn.mirevo.teach.assistant.dao.dto.StuNoteDetailDto;

import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.Data;

import java.time.LocalDate;
import java.util.List;

/**
 * 备注信息的返回
 */
@Data
public class StuNoteListRspObj {

    /**
     * 笔记list
     */
    private List<StuNoteDetailDto> notesList;

    /**
     * 笔记日期列表
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private List<LocalDate> noteDate;
}
