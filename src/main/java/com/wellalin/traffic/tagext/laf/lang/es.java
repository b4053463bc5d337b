/*
 * Supplies Spanish default messages by id. Only the ids set in loadDefault get values, and the
 * rest stay null unless the override file sets them. Because convertToUnicode returns false, load
 * keeps these strings unconverted.
 */
package com.wellalin.traffic.tagext.laf.lang;

public class es extends LanguageResource
{
	
	@Override
	public boolean convertToUnicode()
	{
		return false;
	}
	
	@Override
	public String getLanguageName()
	{
		return "Español";
	}
	
	@Override
	protected void loadDefault(String[] messages, boolean USAOrBritish)
	{
		messages[1] = "Nombre de usuario";
		messages[2] = "Clave";
		messages[31] = "Operaciones";
		messages[32] = "Calidad";
		messages[33] = "Reportes";
		messages[31] = "Processing";
		messages[32] = "Quality";
		messages[33] = "Reports";
		messages[34] = "Cargador de datos";
		messages[157] = "Editar Grupo de Estación";
		messages[168] = "Velocidad";
		// Id 169 is the label AdHoc uses for its year column.
		messages[169] = "Año";
		messages[202] = "Límite de velocidad";
		messages[217] = "Descripción";
		messages[222] = "Herramientas";
		messages[238] = "Carretera";
		messages[260] = "Dirección";
		messages[292] = "Ayuda";
		messages[293] = "Stación";
		messages[391] = "Staciónes";
		messages[815] = "La estación no se encuentra: ''{0}''";
		messages[921] = "Categoría";
		messages[950] = "latitud";
		messages[951] = "longitud";
		messages[1109] = "Elementos de la red";
		messages[1279] = "Objetivo";
		messages[1463] = "Estaciones Permanentes";
	}
	
}
