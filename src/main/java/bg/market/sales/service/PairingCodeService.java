package bg.market.sales.service;

import bg.market.sales.cluster.RemovedFromGroup;
import bg.market.sales.cluster.RevokedNodes;
import bg.market.sales.domain.PairingCode;
import bg.market.sales.domain.PairingUse;
import bg.market.sales.domain.Register;
import bg.market.sales.dto.PairingCodeResponse;
import bg.market.sales.repository.PairingCodeRepository;
import bg.market.sales.repository.PairingUseRepository;
import bg.market.sales.repository.RegisterRepository;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Pairing codes let a cash register join the group: a short-lived code is generated,
 * and a register that proves it knows a usable code is enrolled right away. While an
 * open code exists it is shown unchanged; regenerating revokes it and issues a new one.
 */
@Service
public class PairingCodeService {

    /**
     * Must be at least 4, because randomCode places one character from each of the four classes.
     */
    private static final int LENGTH = 10;
    /** How long a freshly generated code stays admittable; after this the user must generate a new one. */
    static final Duration VALIDITY = Duration.ofHours(1);

    // Unambiguous glyphs (no 0/O, 1/l/I), from several classes so the code reads fine.
    private static final String UPPER = "ABCDEFGHJKMNPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijkmnpqrstuvwxyz";
    private static final String DIGITS = "23456789";
    private static final String SYMBOLS = "!@#$%*+-=?";
    /**
     * Filler positions draw from the union, so larger classes appear more often there.
     */
    private static final String ALL = UPPER + LOWER + DIGITS + SYMBOLS;

    private final SecureRandom random = new SecureRandom();
    private final PairingCodeRepository pairingCodeRepository;
    private final PairingUseRepository pairingUseRepository;
    private final RegisterRepository registerRepository;
    private final ApplicationEventPublisher events;
    private final RevokedNodes revokedNodes;
    private final RemovedFromGroup removedFromGroup;

    public PairingCodeService(PairingCodeRepository pairingCodeRepository,
                              PairingUseRepository pairingUseRepository,
                              RegisterRepository registerRepository,
                              ApplicationEventPublisher events,
                              RevokedNodes revokedNodes,
                              RemovedFromGroup removedFromGroup) {
        this.pairingCodeRepository = pairingCodeRepository;
        this.pairingUseRepository = pairingUseRepository;
        this.registerRepository = registerRepository;
        this.events = events;
        this.revokedNodes = revokedNodes;
        this.removedFromGroup = removedFromGroup;
    }

    /**
     * Returns the open code if one exists, otherwise generates one that lives
     * {@link #VALIDITY} from now. Codes past their validity no longer match any
     * register, so a new one must be generated in order to add another station.
     */
    @Transactional
    public PairingCodeResponse current(String requestedBy) {
        // A register that was removed from the group must not join through a code.
        removedFromGroup.refuseJoining();
        // One instant is used for the lookup, the expiry and the remaining seconds, so they agree.
        Instant now = Instant.now();
        // When several codes are open, the one that expires last is shown.
        PairingCode code = pairingCodeRepository
            .findFirstByRevokedFalseAndValidUntilAfterOrderByValidUntilDesc(now)
            .orElseGet(() -> generate(now, requestedBy));
        return toResponse(code, now);
    }

    /** Revoke the open code, if any, and issue a fresh one. */
    @Transactional
    public PairingCodeResponse regenerate(String requestedBy) {
        removedFromGroup.refuseJoining();
        Instant now = Instant.now();
        // Only the latest open code is revoked; any other unrevoked, unexpired code stays usable
        // by findMatching.
        pairingCodeRepository
            .findFirstByRevokedFalseAndValidUntilAfterOrderByValidUntilDesc(now)
            .ifPresent(old -> {
                old.setRevoked(true);
                pairingCodeRepository.save(old);
            });
        return toResponse(generate(now, requestedBy), now);
    }

    /**
     * Attach the location a code pairs into. Stored on the open code (generated on
     * demand); registers enrolled with that code are assigned this location.
     */
    @Transactional
    public PairingCodeResponse setLocation(UUID locationId, String requestedBy) {
        removedFromGroup.refuseJoining();
        Instant now = Instant.now();
        PairingCode code = pairingCodeRepository
            .findFirstByRevokedFalseAndValidUntilAfterOrderByValidUntilDesc(now)
            .orElseGet(() -> generate(now, requestedBy));
        // Setting the location does not extend the code's validity.
        code.setLocationId(locationId);
        return toResponse(pairingCodeRepository.save(code), now);
    }

    /**
     * The accepting side: which usable code, if any, yields a value the proof matches.
     * Tries every usable code in random order and stops at the first match, returning
     * both the code and its derived value so the caller need not derive it again.
     */
    @Transactional(readOnly = true)
    public <T> Optional<Match<T>> findMatching(Function<String, T> deriveFromCode, Predicate<T> proofMatches) {
        // A register that left the group joins nothing — whatever code it is handed.
        removedFromGroup.refuseJoining();
        // Every unrevoked, unexpired code is a candidate, not only the one shown by current.
        List<PairingCode> usable = new ArrayList<>(pairingCodeRepository.findByRevokedFalseAndValidUntilAfter(Instant.now()));
        Collections.shuffle(usable);
        for (PairingCode code : usable) {
            // Derivation runs once per code until a match, so the cost grows with the number of
            // usable codes.
            T derived = deriveFromCode.apply(code.getCode());
            if (proofMatches.test(derived)) {
                return Optional.of(new Match<>(code, derived));
            }
        }
        return Optional.empty();
    }

    /** The code that verified a join request and what deriving from it produced. */
    public record Match<T>(PairingCode code, T derived) {
    }

    /**
     * Enrol a register that just proved group membership with a valid code. A known
     * machine id re-enrols the existing record; a new register gets the wanted name,
     * suffixed if taken. A {@code relay} address is stored only when the register has
     * no address yet, so it never overwrites a known one.
     */
    @Transactional
    public Register enrol(PairingCode code, String machineId, String wantedName, String address) {
        Instant now = Instant.now();
        // An existing register keeps its name; wantedName is used only for a new one.
        Register register = registerRepository.findByMachineId(machineId)
            .orElseGet(() -> Register.builder()
                .name(uniqueName(wantedName == null ? "" : wantedName.trim()))
                .build());
        register.setMachineId(machineId);
        // A "relay" address is stored only when none is known; any other value, null included,
        // replaces the stored address.
        if (!"relay".equals(address) || register.getAddress() == null) {
            register.setAddress(address);
        }
        // The code carries the location chosen for it; on re-enrol the code decides.
        if (code.getLocationId() != null) {
            register.setLocationId(code.getLocationId());
        }
        register.setPairedAt(now);
        register.setLastSeenAt(now);
        register.setActive(true);
        // Saved before the use record so that a new register has an id to reference.
        register = registerRepository.save(register);
        // A re-enrolment clears any dismissal of this machine by the group: it joined again.
        revokedNodes.restore(machineId);
        pairingUseRepository.save(PairingUse.builder()
            .codeId(code.getId())
            .registerId(register.getId())
            .machineId(machineId)
            .usedAt(now)
            .build());
        return register;
    }

    private PairingCode generate(Instant now, String requestedBy) {
        // The event is published only after the code is saved.
        PairingCode code = pairingCodeRepository.save(PairingCode.builder()
            .code(randomCode())
            .createdAt(now)
            .validUntil(now.plus(VALIDITY))
            .createdBy(requestedBy)
            .build());
        // Let listeners know the set of pairing codes changed.
        events.publishEvent(new PairingCodesChangedEvent());
        return code;
    }

    /** Random {@link #LENGTH}-character code, at least one of each character class. */
    private String randomCode() {
        List<Character> chars = new ArrayList<>(LENGTH);
        chars.add(pick(UPPER));
        chars.add(pick(LOWER));
        chars.add(pick(DIGITS));
        chars.add(pick(SYMBOLS));
        // The four required characters are placed first, and the shuffle below moves them off the
        // fixed leading positions.
        while (chars.size() < LENGTH) {
            chars.add(pick(ALL));
        }
        Collections.shuffle(chars, random);
        StringBuilder out = new StringBuilder(LENGTH);
        chars.forEach(out::append);
        return out.toString();
    }

    private char pick(String alphabet) {
        return alphabet.charAt(random.nextInt(alphabet.length()));
    }

    /** The requested display name, suffixed ({@code Каса (2)}) while it is taken. */
    private String uniqueName(String wanted) {
        // An empty or all-whitespace name falls back to "Каса". Taken names get a suffix, for
        // example "Каса (2)", checked case-insensitively. Suffixes 2 to 99 are tried before giving
        // up.
        String name = wanted.isEmpty() ? "Каса" : wanted;
        if (registerRepository.findByNameIgnoreCase(name).isEmpty()) {
            return name;
        }
        for (int suffix = 2; suffix < 100; suffix++) {
            String candidate = name + " (" + suffix + ")";
            if (registerRepository.findByNameIgnoreCase(candidate).isEmpty()) {
                return candidate;
            }
        }
        throw new IllegalArgumentException("Има твърде много каси с име '" + name + "'.");
    }

    private PairingCodeResponse toResponse(PairingCode code, Instant now) {
        return new PairingCodeResponse(
            code.getCode(),
            code.getValidUntil(),
            Math.max(0, Duration.between(now, code.getValidUntil()).toSeconds()),
            code.getLocationId());
    }
}
