package bg.market.sales.repository;

import bg.market.sales.domain.Journal;
import bg.market.sales.domain.JournalKind;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Name, compared case-insensitively, only breaks ties among journals with equal sortOrder.
 */
public interface JournalRepository extends JpaRepository<Journal, UUID> {

    /**
     * Just the ids of the journals of a kind, in display order.
     */
    default List<UUID> findIdsByKind(JournalKind kind) {
        // Binds the enum constant's name, so renaming a constant stops it matching codes stored
        // under the old name. A null kind throws.
        return findIdsByKindCode(kind.name());
    }

    /**
     * The kind is bound by its code string rather than as an enum.
     */
    @Query("select j.id from Journal j where j.kind = :kind "
            + "order by j.sortOrder asc, lower(j.name) asc")
    List<UUID> findIdsByKindCode(@Param("kind") String kind);
}
