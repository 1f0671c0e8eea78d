package bg.market.sales.cluster;

import bg.market.replication.NodeIdentity;
import bg.market.sales.domain.Register;
import bg.market.sales.repository.RegisterRepository;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Which register (till) this machine is: the register whose {@code machineId} is this machine's
 * node id. The binding lives on the register row, so it replicates with it, and so does the
 * address this till records for the others.
 */
@Component
public class TillBinding {

    private final RegisterRepository registers;
    private final NodeIdentity nodeIdentity;

    public TillBinding(RegisterRepository registers, NodeIdentity nodeIdentity) {
        this.registers = registers;
        this.nodeIdentity = nodeIdentity;
    }

    /** The register this machine is bound to, if any. */
    @Transactional(readOnly = true)
    public Optional<Register> bound() {
        return registers.findByMachineId(nodeIdentity.nodeId());
    }

    /**
     * The bound register; when there is none and the shop has exactly one register, active and
     * bound to no machine, this machine takes it. Otherwise the login screen lets the user choose
     * from {@link #choices()}.
     */
    @Transactional
    public Optional<Register> ensureBound() {
        Optional<Register> mine = bound();
        if (mine.isPresent()) return mine;
        List<Register> all = registers.findAll();
        if (all.size() != 1) return Optional.empty();
        Register only = all.get(0);
        if (!only.isActive() || only.getMachineId() != null) return Optional.empty();
        only.setMachineId(nodeIdentity.nodeId());
        return Optional.of(registers.save(only));
    }

    /** The active registers no machine is bound to, by name. */
    @Transactional(readOnly = true)
    public List<Register> choices() {
        return registers.findAll().stream()
                .filter(r -> r.isActive() && r.getMachineId() == null)
                .sorted(Comparator.comparing(Register::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Binds this machine to the register given by id, or else to the one with the given name,
     * creating it when no register has that name. A register bound to another machine or
     * deactivated is refused. A previous binding of this machine is released.
     *
     * @throws NoSuchElementException   if no register has the given id
     * @throws IllegalArgumentException if neither an id nor a name is given
     * @throws IllegalStateException    if the register is deactivated or another machine's
     */
    @Transactional
    public Register bind(UUID registerId, String name) {
        String nodeId = nodeIdentity.nodeId();
        Register target;
        if (registerId != null) {
            target = registers.findById(registerId)
                    .orElseThrow(() -> new NoSuchElementException("Касата не е намерена: " + registerId));
        } else {
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Изберете каса или въведете име на нова каса.");
            }
            String wanted = name.trim();
            target = registers.findByNameIgnoreCase(wanted)
                    .orElseGet(() -> Register.builder().name(wanted).build());
        }
        if (nodeId.equals(target.getMachineId())) return target;
        if (target.getMachineId() != null) {
            throw new IllegalStateException("Каса '" + target.getName() + "' е свързана с друга машина.");
        }
        if (!target.isActive()) {
            throw new IllegalStateException("Каса '" + target.getName() + "' е деактивирана.");
        }
        // The machine id is unique, so the old binding is released and written first.
        bound().filter(old -> !Objects.equals(old.getId(), target.getId())).ifPresent(old -> {
            old.setMachineId(null);
            registers.saveAndFlush(old);
        });
        target.setMachineId(nodeId);
        return registers.save(target);
    }

    /**
     * Stores the address the other tills reach this one at on its register row, which replicates
     * to them. Nothing happens while this machine is not bound, or when the address is unchanged.
     */
    @Transactional
    public void recordOwnAddress(String address) {
        if (address == null || address.isBlank()) return;
        bound().filter(r -> !address.equals(r.getAddress())).ifPresent(r -> {
            r.setAddress(address);
            registers.save(r);
        });
    }
}
