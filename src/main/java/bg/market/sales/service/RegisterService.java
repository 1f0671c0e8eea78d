/*
 * Creates, updates, reads, lists and deactivates registers through RegisterRepository, mapping
 * each entity to a RegisterResponse with the static toResponse. Register names are kept unique by
 * a case-insensitive lookup before each save. Deactivation also hands the register's machine to
 * RevokedNodes. When a SecretRotation bean exists and the register has a machine, it schedules an
 * asynchronous secret rotation tied to the transaction's outcome. The one-argument update and
 * deactivate overloads delegate to the fuller ones with null for the extra argument.
 */
package bg.market.sales.service;

import bg.market.sales.cluster.RevokedNodes;
import bg.market.sales.cluster.SecretRotation;
import bg.market.sales.domain.Register;
import bg.market.sales.dto.RegisterCreateRequest;
import bg.market.sales.dto.RegisterResponse;
import bg.market.sales.repository.RegisterRepository;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RegisterService {

    private final RegisterRepository registerRepository;
    private final RevokedNodes revokedNodes;
    /** Optional; when absent, no secret rotation happens on deactivation. */
    private SecretRotation secretRotation;

    /**
     * Setter injection with required=false lets the service start when no SecretRotation bean
     * exists; the field then stays null, which deactivate checks.
     */
    @Autowired(required = false)
    void setSecretRotation(SecretRotation secretRotation) {
        this.secretRotation = secretRotation;
    }

    public RegisterService(RegisterRepository registerRepository, RevokedNodes revokedNodes) {
        this.registerRepository = registerRepository;
        this.revokedNodes = revokedNodes;
    }

    @Transactional
    public RegisterResponse create(RegisterCreateRequest request) {
        // The lookup ignores case, so creating "kasa 1" fails when "Kasa 1" exists; the exception
        // thrown inside ifPresent escapes the lambda because it is unchecked, and it stops the
        // save.
        registerRepository.findByNameIgnoreCase(request.name()).ifPresent(r -> {
            throw new IllegalArgumentException("Каса с име '" + request.name() + "' вече съществува.");
        });
        Register register = Register.builder()
                .name(request.name())
                .locationId(request.locationId())
                .build();
        return toResponse(registerRepository.save(register));
    }

    /**
     * Updates a register, treating every field of the request as sent.
     */
    @Transactional
    public RegisterResponse update(UUID id, RegisterCreateRequest request) {
        // Passes null as the set of sent fields, which leaves the locationId decision to
        // SentFields.sent.
        return update(id, request, null);
    }

    /**
     * Updates a register. The name is kept when not given and must stay unique; {@code locationId}
     * is applied only when {@code sent} says it was sent ({@code null} means all fields were sent).
     */
    @Transactional
    public RegisterResponse update(UUID id, RegisterCreateRequest request, java.util.Set<String> sent) {
        Register register = findOrThrow(id);
        // A null name keeps the stored one, and a given name is trimmed, so " Kasa 2 " is stored
        // as "Kasa 2".
        String newName = request.name() == null ? register.getName() : request.name().trim();
        // The lookup may find this register itself, for example when only the case changes;
        // comparing ids lets that pass, while another register with the same name fails.
        registerRepository.findByNameIgnoreCase(newName).ifPresent(other -> {
            if (!other.getId().equals(id)) {
                throw new IllegalArgumentException("Каса с име '" + newName + "' вече съществува.");
            }
        });
        register.setName(newName);
        // Only a sent locationId is applied, so an omitted field keeps the stored location while a
        // sent null clears it.
        if (bg.market.replication.SentFields.sent(sent, "locationId")) {
            register.setLocationId(request.locationId());
        }
        return toResponse(registerRepository.save(register));
    }

    @Transactional(readOnly = true)
    public RegisterResponse getById(UUID id) {
        return toResponse(findOrThrow(id));
    }

    @Transactional(readOnly = true)
    public List<RegisterResponse> listAll() {
        return registerRepository.findAll().stream()
                .map(RegisterService::toResponse)
                .collect(Collectors.toList());
    }

    @Transactional
    public void deactivate(UUID id) {
        deactivate(id, null);
    }

    /**
     * Deactivates the register and revokes its machine. For a paired register the group's secret is
     * rotated asynchronously after the commit; a failed rotation is only logged and does not undo
     * the deactivation.
     */
    @Transactional
    public void deactivate(UUID id, String by) {
        Register register = findOrThrow(id);
        // The register row is kept and only marked inactive; the revoke runs in this method before
        // any rotation is arranged.
        register.setActive(false);
        registerRepository.save(register);
        revokedNodes.revoke(register.getMachineId(), by);
        // Rotation needs both the optional bean and a paired register, so a register without a
        // machineId skips it.
        if (secretRotation != null && register.getMachineId() != null) {
            Runnable rotate = () -> {
                // The catch turns a failed rotation into a warning log; because it runs on
                // CompletableFuture's default pool, the failure never reaches the caller.
                try {
                    secretRotation.rotate();
                } catch (RuntimeException notNow) {
                    org.slf4j.LoggerFactory.getLogger(RegisterService.class)
                            .warn("The group's secret was not changed after the removal: {}", notNow.getMessage());
                }
            };
            // Within a transaction, rotate only after it has committed; otherwise rotate right away.
            if (org.springframework.transaction.support.TransactionSynchronizationManager.isSynchronizationActive()) {
                // With synchronization active, the rotation is registered for afterCommit, so a
                // rolled-back deactivation never rotates the secret; both branches run it off the
                // calling thread through runAsync.
                org.springframework.transaction.support.TransactionSynchronizationManager.registerSynchronization(
                        new org.springframework.transaction.support.TransactionSynchronization() {
                            @Override
                            public void afterCommit() {
                                java.util.concurrent.CompletableFuture.runAsync(rotate);
                            }
                        });
            } else {
                java.util.concurrent.CompletableFuture.runAsync(rotate);
            }
        }
    }

    /**
     * A missing id surfaces as a NoSuchElementException carrying the id; update, getById and
     * deactivate all share this path.
     */
    private Register findOrThrow(UUID id) {
        return registerRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Касата не е намерена: " + id));
    }

    /**
     * Public and static, so it serves as the method reference in listAll and needs no service
     * instance; it copies nine entity fields in the response's constructor order.
     */
    public static RegisterResponse toResponse(Register register) {
        return new RegisterResponse(
                register.getId(),
                register.getName(),
                register.isActive(),
                register.getCreatedAt(),
                register.getMachineId(),
                register.getPairedAt(),
                register.getLastSeenAt(),
                register.getAddress(),
                register.getLocationId()
        );
    }
}
