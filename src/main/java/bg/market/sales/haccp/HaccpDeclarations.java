package bg.market.sales.haccp;

import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.JournalAttachmentResponse;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.repository.JournalAttachmentRepository;
import bg.market.sales.service.JournalService;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Подписани декларации към утвърдените версии на системата за самоконтрол.
 * Файлът се пази като приложение в дневника „Обучение на персонала по хигиена“,
 * а версията се отбелязва като декларирана.
 */
@Service
public class HaccpDeclarations {

    /** Дневникът за обучение от началните данни - предпочита се пред други от същия вид. */
    static final UUID SEEDED_TRAINING = UUID.fromString("a2000000-0000-0000-0000-000000000006");

    private final JournalService journals;
    private final HaccpService service;
    private final HaccpEditionRepository editions;
    private final JournalAttachmentRepository attachments;

    public HaccpDeclarations(JournalService journals, HaccpService service,
                             HaccpEditionRepository editions,
                             JournalAttachmentRepository attachments) {
        this.journals = journals;
        this.service = service;
        this.editions = editions;
        this.attachments = attachments;
    }

    /**
     * Качва декларацията в дневника „Обучение на персонала по хигиена" и отбелязва
     * версията като декларирана.
     */
    @Transactional
    public HaccpDtos.EditionResponse attach(int edition, String fileName, byte[] bytes,
                                            LocalDate signedAt, String by) {
        // Resolved before anything is stored, so a missing training journal stops the call with
        // nothing uploaded.
        UUID journal = trainingJournal();
        // Предишната декларация на версията, ако има такава.
        UUID earlier = editions.findById(HaccpIds.edition(edition))
                .map(HaccpEdition::getDeclarationFile)
                .orElse(null);
        // Качва се като обикновено приложение към дневника.
        JournalAttachmentResponse file = journals.addAttachment(journal, null, fileName, bytes, title(edition), null, by);
        // The version is marked as declared before the old file is retitled. Both happen in one
        // transaction, so a failure here also rolls back the upload.
        HaccpDtos.EditionResponse recorded = service.recordDeclaration(edition, file.id(), signedAt);
        // Старата декларация не се трие - заглавието ѝ се отбелязва като заменена.
        if (earlier != null && !earlier.equals(file.id())) {
            attachments.findById(earlier).ifPresent(old -> {
                // An untitled old attachment gets the generated title first, so it still ends up
                // with the suffix.
                String title = old.getTitle() == null ? title(edition) : old.getTitle();
                // Prevents adding the suffix twice when the same file is superseded again.
                if (!title.endsWith(SUPERSEDED)) {
                    old.setTitle(title + SUPERSEDED);
                    attachments.save(old);
                }
            });
        }
        return recorded;
    }

    /** Наставка към заглавието на заменена декларация. */
    static final String SUPERSEDED = " (заменена)";

    /**
     * Used for new uploads and as the fallback for untitled old ones. For example, edition 3 gives
     * "... № 3 на системата за самоконтрол".
     */
    static String title(int edition) {
        return "ДЕКЛАРАЦИЯ - подписана след утвърждаване № " + edition + " на системата за самоконтрол";
    }

    /**
     * Дневникът „Обучение на персонала по хигиена". Ако няма дневник от вид
     * {@code TRAINING}, хвърля {@link IllegalStateException}.
     */
    private UUID trainingJournal() {
        // The key is false only for the seeded journal, and false sorts before true, so min picks
        // it whenever it exists.
        return journals.listAll().stream()
                .filter(j -> j.kind() == JournalKind.TRAINING)
                // Предпочита дневника от началните данни, иначе друг от същия вид.
                .min(Comparator.comparing(j -> !SEEDED_TRAINING.equals(j.id())))
                .map(JournalResponse::id)
                .orElseThrow(() -> new IllegalStateException(
                        "Няма дневник „Обучение на персонала по хигиена“ - подписаната декларация се "
                                + "пази при него. Създай го от „Дневници“ с вид „Обучение“."));
    }
}
