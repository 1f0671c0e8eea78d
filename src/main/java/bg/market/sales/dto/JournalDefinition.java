package bg.market.sales.dto;

import java.util.List;

/**
 * The shared shape of {@link JournalCreateRequest} and {@link JournalUpdateRequest}.
 */
public interface JournalDefinition {
/**
 * Both request records implement these through their accessors, so shared code can read either
 * request.
 */
String name();
String kind();
boolean active();
boolean inTasks();
boolean onDemand();
String instructions();
Integer sortOrder();
List<FoodSafetyDtos.JournalUnitDto> units();
List<FoodSafetyDtos.JournalScheduleDto> schedule();
List<FoodSafetyDtos.JournalField> fields();
}
