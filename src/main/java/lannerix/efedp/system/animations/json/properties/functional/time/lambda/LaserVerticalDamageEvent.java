/*
 * Defines a laser animation event that JSON configures with a damage value and an optional origin
 * offset, and that runs on both client and server. Execution starts from the caster's position
 * plus that offset and resolves an aim point through the shared laser helper. On the client it
 * only plays a sound and draws vertical lasers along a computed ground path. On the server it
 * clips the beam to the first block, builds a thin collider along it and damages every entity
 * inside.
 */
package lannerix.efedp.system.animations.json.properties.functional.time.lambda;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import lannerix.efedp.system.animations.json.properties.functional.helpers.LaserEventHelper;

import yesman.epicfight.api.animation.property.AnimationEvent;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.collider.OBBCollider;
import yesman.epicfight.registry.entries.EpicFightSounds;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.EpicFightDamageSources;

public record LaserVerticalDamageEvent(
        Float damage,
        Optional<Vec3> originOffset
) implements IAnimationEventParams {

    /**
     * The "damage" field is required, while a missing "origin_offset" yields an empty Optional,
     * which execute treats as no offset.
     */
    public static final MapCodec<LaserVerticalDamageEvent> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.FLOAT.fieldOf("damage").forGetter(LaserVerticalDamageEvent::damage),
                    Vec3.CODEC.optionalFieldOf("origin_offset").forGetter(LaserVerticalDamageEvent::originOffset)
            ).apply(instance, LaserVerticalDamageEvent::new));

    @Override
    public <T extends StaticAnimation> void execute(AssetAccessor<T> accessor, LivingEntityPatch<?> patch) {
        LivingEntity livingCaster = patch.getOriginal();
        // Stops before any sound, visuals or damage when the interface's isInvalid check rejects
        // this level; the label names this event to that check.
        if (isInvalid(livingCaster.level(), AnimationEvent.Side.BOTH, "Laser Vertical Event")) {
            return;
        }

        Level level = livingCaster.level();
        // The offset is added in world axes, not turned with the caster; a caster at (10, 64, 5)
        // with offset (0, 1.5, 0) fires from (10, 65.5, 5).
        Vec3 casterPos = livingCaster.position().add(originOffset.orElse(Vec3.ZERO));
        Vec3 targetPos = LaserEventHelper.resolveAimPoint(livingCaster, null, 1.0, Vec3.ZERO);

        // The client only plays sound and visuals; damage is dealt on the server.
        if (level.isClientSide) {
            livingCaster.playSound(EpicFightSounds.LASER_BLAST.get(), 0.5F, 1.0F);
            List<Vec3> points = LaserEventHelper.computeGroundedLazerPath(level, casterPos, casterPos, 1.3, 3.0, 32.0);
            LaserEventHelper.renderVerticalLazers(level, points, 30.0);
            return;
        }

        // The beam ends where the line from origin to aim point first meets a block, so the
        // collider spans only the unobstructed stretch.
        BlockHitResult hitResult = LaserEventHelper.clipToBlocks(level, casterPos, targetPos);
        Vec3 hitLocation = hitResult.getLocation();
        OBBCollider collider = LaserEventHelper.buildBeamCollider(casterPos, hitLocation, 0.25F);
        // Each entity the collider returns takes the full damage once per execution, then gets an
        // impact burst at its own position.
        collider.getCollideEntities(livingCaster).forEach(entity -> {
            entity.hurt(EpicFightDamageSources.witherBeam(livingCaster), damage);
            LaserEventHelper.impactBurstServer(level, entity.position());
        });
    }
}
