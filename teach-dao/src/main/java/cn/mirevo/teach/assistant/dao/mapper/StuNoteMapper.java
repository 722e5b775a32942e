package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.dto.StuNoteDetailDto;
import cn.mirevo.teach.assistant.dao.entity.StuNote;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Every query here is scoped by bizId and, except queryClassStuNotes, by a single userId; dates
 * are LocalDate, without time of day or zone.
 */
public interface StuNoteMapper extends BaseMapper<StuNote> {

    /**
     * A live note of this student; null when the id is null, unknown, deleted or someone else's.
     */
    StuNote queryStuNoteById(@Param("bizId") Long bizId, @Param("userId") Long userId, @Param("id") Long id);

    /**
     * Live notes of one student with a note date from startDate to endDate, both included.
     */
    List<StuNoteDetailDto> queryNotesBy(@Param("bizId") Long bizId, @Param("userId") Long userId,
                                        @Param("startDate") LocalDate startDate, @Param("endDate") LocalDate endDate);

    /**
     * Every date on which the student has a live note, each once.
     */
    List<LocalDate> queryNotesDate(@Param("bizId") Long bizId, @Param("userId") Long userId);

    /**
     * The latest live note of each of the given students on one date.
     */
    List<StuNoteDetailDto> queryClassStuNotes(@Param("bizId") Long bizId, @Param("noteDate") LocalDate noteDate,
                                              @Param("userIds") Collection<Long> userIds);
}
